/*
 * Sets or reads the synopsis text of a live activity. The two-argument setParam prepares a set
 * request to setSynopsis, carrying the text under synopsis, and the one-argument form a get
 * request to selectSynopsis. A response with a registered CallBack is passed to HttpResultModel.
 * On success any returned synopsis is stored for getContent, and each outcome is forwarded to the
 * CallBack.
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

public class HttpLiveSummary extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveSummary";

    private final String KEY_SYNOPSIS = "synopsis";

    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    /**
     * Holds the last synopsis read from a response. setParam never writes it, so a set request
     * does not change what getContent returns.
     */
    private String content;

    public HttpLiveSummary(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Builds a fresh map on each call. A null content, as the get overload passes, omits the
     * synopsis key so only the id is sent.
     */
    private void setParam(String activityId, String content, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        if (content != null) {
            paramMap.put(KEY_SYNOPSIS, content);
        }
    }

    public void setParam(String activityId, String content) {
        setParam(activityId, content, 1);
    }

    public void setParam(String activityId) {
        setParam(activityId, null, 2);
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
            // Without a CallBack the response is only logged and content is not updated.
            if(getCallBack() != null){
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        String url;
        if (method == 1){
            url = "https://?/lrvp/api/public/Live/V1/setSynopsis";
        } else {
            url = "https://?/lrvp/api/public/Live/V1/selectSynopsis";
        }
        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    if (json.has(KEY_SYNOPSIS)) {
                        try {
                            content = json.getString(KEY_SYNOPSIS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached whether or not synopsis was present, so getContent can still return an
                // earlier value, or null.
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

    public String getContent() {
        return content;
    }
}
