/*
 * Sets or reads the maximum number of clients for a live activity. The two-argument setParam
 * prepares a set request carrying the limit, and the one-argument form prepares a get request. The
 * stored mode picks setMaxClients or getMaxClients in getHttpPath. Responses with a registered
 * CallBack go through HttpResultModel, and a returned num is kept as text for getLimitNum before
 * success is reported.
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

public class HttpLiveLimit extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveLimit";

    private final String KEY_NUM = "num";

    private Map<String, String> paramMap;
    // 1: set, 2: get
    private int method;
    /**
     * Kept as the server's string, not parsed to a number; it stays null until a response
     * containing num arrives.
     */
    private String limitNum;

    public HttpLiveLimit(Context context, String ip) {
        super(context, ip);
    }

    /**
     * num is sent only when positive. The get overload passes -1 so the key is omitted, and a set
     * call with 0 or a negative limit likewise posts just the id.
     */
    private void setParam(String activityId, int num, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        if (num > 0) {
            paramMap.put(KEY_NUM, String.valueOf(num));
        }
    }

    public void setParam(String activityId, int num) {
        setParam(activityId, num, 1);
    }

    public void setParam(String activityId) {
        setParam(activityId, -1, 2);
    }

    @Override
    protected Map<String, String> getParamMap() {
        return paramMap;
    }

    @Override
    protected Response.Listener<Object> getListener() {
        return listener;
    }

    private Response.Listener<Object> listener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object object) {
            LogUtils.d(TAG,"response:" + object.toString());
            if(getCallBack() != null){
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        String url;
        if (method == 1){
            url = "https://?/lrvp/api/public/live/live/setMaxClients";
        } else {
            url = "https://?/lrvp/api/public/live/live/getMaxClients";
        }

        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    if (json.has(KEY_NUM)) {
                        try {
                            limitNum = json.getString(KEY_NUM);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached whether or not num was present, so getLimitNum can return a value from
                // an earlier response, or null.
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

    public String getLimitNum() {
        return limitNum;
    }
}
