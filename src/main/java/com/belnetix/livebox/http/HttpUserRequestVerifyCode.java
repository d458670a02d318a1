/*
 * Asks the server to send a verification code to a mobile number. setParam sets the single form
 * field. The reply goes through HttpResultModel, and on success any phonecode field in the
 * returned data is kept for getVerifyCode before the callback's success runs. The reply body
 * itself is never logged.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求验证码
 */
public class HttpUserRequestVerifyCode extends HttpBase {

    private static final String TAG = "HttpRequest/HttpUserRequestVerifyCode";

    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_PHONE_CODE = "phonecode";

    private String verifyCode;

    private Map<String, String> paramMap;

    public HttpUserRequestVerifyCode(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置参数
     * @param mobile 手机号
     */
    public void setParam(String mobile){
        paramMap = new HashMap<>();
        // String.valueOf turns a null mobile into the text "null" rather than leaving the value
        // null.
        paramMap.put(KEY_MOBILE, String.valueOf(mobile));
    }





    @Override
    protected Map<String, String> getParamMap() {
        return paramMap;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/user/user/SendCode";
    }


    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // 响应中可能含有验证码，不记录内容
            LogUtils.d(TAG, "response received");
            // The reply is parsed only when a callback is set, so without one verifyCode is not
            // updated.
            if(getCallBack() != null) {
                parse(response);
            }
        }
    };

    private void parse(Object response){
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The code is optional: when it is absent or unreadable, verifyCode keeps its
                // earlier value and success is still reported.
                if(result != null && result.has(KEY_PHONE_CODE)){
                    try {
                        verifyCode = result.getString(KEY_PHONE_CODE);
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                getCallBack().success();
            }

            @Override
            public void onFail(String des) {
                getCallBack().error(des);
            }

            @Override
            public void onCookieError() {
                getCallBack().cookieError();
            }
        });
        httpResultModel.init();
    }

    /**
     * Null until a successful reply that included phonecode.
     */
    public String getVerifyCode(){
        return verifyCode;
    }
}
