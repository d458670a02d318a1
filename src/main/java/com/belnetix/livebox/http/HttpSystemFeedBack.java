/*
 * Sends a feedback message with an optional reply mail address and turns the server's answer into
 * a success, error or cookie-error callback. setParam builds the request parameters that
 * getParamMap hands to HttpBase. The Volley listener logs the reply and passes it to parse only
 * when a callback is registered. parse wraps the reply in an HttpResultModel whose listener
 * forwards each outcome to the matching callback method.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class HttpSystemFeedBack extends HttpBase {

    private static final String TAG = "HttpRequest/HttpSystemFeedBack";

    private final String KEY_MAIL = "mail";
    private final String KEY_CONTENT = "content";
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

    public HttpSystemFeedBack(Context context, String ip) {
        super(context, ip);
    }

    /**
     * The order is content first, then mail. A null or empty value is left out of the map rather
     * than sent blank, so setParam("", "") gives an empty map. Each call replaces any earlier map.
     */
    public void setParam(String content, String mail) {
        paramMap = new HashMap<>();
        if (mail != null && !mail.isEmpty()) {
            paramMap.put(KEY_MAIL, mail);
        }
        if (content != null && !content.isEmpty()) {
            paramMap.put(KEY_CONTENT, content);
        }
    }

    @Override
    protected Map<String, String> getParamMap() {
        // Null until setParam has been called.
        return paramMap;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/Server/Server/feedBack";
    }

    private void parse(Object response) {
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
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
}
