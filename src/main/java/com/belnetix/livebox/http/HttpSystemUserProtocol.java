/*
 * Fetches the address of the user terms from the server and holds it for getUserProtocolUrl.
 * setParam only creates an empty parameter map, so the request sends no fields. The listener
 * passes the reply to parse when a callback is set, and parse stores the terms value before
 * calling success().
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
 * 用户协议
 */
public class HttpSystemUserProtocol extends HttpBase {

    private static final String TAG = "HttpRequest/HttpSystemUserProtocol";

    private final String KEY_URL = "terms";
    private String userProtocolUrl;

    private Map<String, String> paramMap;

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:" + response.toString());
            if (getCallBack() != null) {
                parse(response);
            }
        }
    };

    public HttpSystemUserProtocol(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Without this call getParamMap returns null instead of an empty map.
     */
    public void setParam() {
        paramMap = new HashMap<>();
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
        return "https://?/lrvp/api/public/Server/Server/ServiceTerms";
    }

    private void parse(Object response) {
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    try {
                        // The key is read without a has() check. A missing terms entry throws and
                        // is printed, the URL stays as it was, and success() is still reported.
                        userProtocolUrl = data.getString(KEY_URL);
                    } catch (JSONException e) {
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
     * Null until a successful reply has carried a terms value.
     */
    public String getUserProtocolUrl() {
        return userProtocolUrl;
    }
}
