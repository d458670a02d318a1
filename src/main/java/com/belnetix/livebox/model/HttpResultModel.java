/*
 * Parses a server reply envelope of ret, des and data and reports it through one OnResultListener
 * callback: ret 1 goes to onSuccess, -100 to onCookieError, and anything else to onFail with des.
 * A reply that is not JSON, or lacks ret or des, ends in onFail with the localized parse-error
 * string.
 */
package com.belnetix.livebox.model;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResultModel {

    protected final String KEY_RET = "ret";
    protected final String KEY_DES = "des";
    protected final String KEY_DATA = "data";

    private String result;
    private OnResultListener listener;

    public HttpResultModel(String result, OnResultListener listener) {
        this.result = result;
        this.listener = listener;
    }

    /**
     * Parsing happens here, not in the constructor. With a null listener the reply is parsed but
     * nothing is reported.
     */
    public void init() {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int ret = jsonObject.getInt(KEY_RET);
            String des = jsonObject.getString(KEY_DES);

            if (listener != null) {
                if (ret == 1) {//成功
                    // org.json stores JSON null as JSONObject.NULL, whose equals(null) is true, so
                    // a null data gives onSuccess(null). A missing data key, or a data value that
                    // is not an object, throws and ends in the parse-error branch.
                    if (!jsonObject.get(KEY_DATA).equals(null)) {
                        JSONObject dataJSONObject = jsonObject.getJSONObject(KEY_DATA);
                        listener.onSuccess(dataJSONObject);
                    } else {
                        listener.onSuccess(null);
                    }
                } else if (ret == -100) {//cookie过期
                    listener.onCookieError();
                } else {//其他错误信息
                    listener.onFail(des);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                String err = LiveBoxApplication.getApplication().getResources().getString(R.string.parse_error);
                listener.onFail(err);
            }
        }
    }

    public interface OnResultListener {

        void onSuccess(JSONObject data);

        void onFail(String des);

        void onCookieError();
    }
}
