/*
 * Sets or reads the streaming platform settings of a live activity: a platform id, a push URL and
 * a platform site URL. The four-argument setParam prepares a set request to setTerrace, and the
 * one-argument form a get request to selectTerrace. getHttpPath chooses between the two from the
 * stored mode. On a successful response, each of the three values that is present is copied into
 * its field before the CallBack is told of success. Failures and cookie errors are forwarded
 * unchanged.
 */
package com.belnetix.livebox.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLivePlatform extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveTitle";

    private final String KEY_ACTIVITY_ID = "id";
    private final String KEY_LIVE_PLATFORM_ID = "box_id";
    private final String KEY_PUSH_URL = "push_url";
    private final String KEY_LIVE_PLATFORM_URL = "site";

    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    /**
     * Held as a string even though setParam takes an int, because the response value is read back
     * with getString.
     */
    private String livePlatformId;
    private String pushUrl;
    private String livePlatformUrl;

    public HttpLivePlatform(Context context, String ip) {
        super(context, ip);
    }

    private void setParam(String activityId, int livePlatformId, String pushUrl, String livePlatformUrl, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put(KEY_ACTIVITY_ID, activityId);
        if (livePlatformId != -1) {
            paramMap.put(KEY_LIVE_PLATFORM_ID, String.valueOf(livePlatformId));
        }
        if (pushUrl != null) {
            paramMap.put(KEY_PUSH_URL, Uri.encode(pushUrl));
        }
        if (livePlatformUrl != null) {
            paramMap.put(KEY_LIVE_PLATFORM_URL, Uri.encode(livePlatformUrl));
        }
    }

    public void setParam(String activityId, int livePlatformId,
                         String pushUrl, String livePlatformUrl) {
        setParam(activityId, livePlatformId, pushUrl, livePlatformUrl, 1);
    }

    public void setParam(String activityId) {
        setParam(activityId, -1, null, null, 2);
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
            url = "https://?/lrvp/api/public/Live/V1/setTerrace";
        } else {
            url = "https://?/lrvp/api/public/Live/V1/selectTerrace";
        }
        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null){
                    try {
                        // Values are stored exactly as the JSON strings arrive, with no Uri
                        // decoding. A missing key keeps that field's previous value.
                        if (json.has(KEY_LIVE_PLATFORM_ID)) {
                            livePlatformId = json.getString(KEY_LIVE_PLATFORM_ID);
                        }
                        if (json.has(KEY_LIVE_PLATFORM_URL)) {
                            livePlatformUrl = json.getString(KEY_LIVE_PLATFORM_URL);
                        }
                        if (json.has(KEY_PUSH_URL)) {
                            pushUrl = json.getString(KEY_PUSH_URL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Success is reported after any JSONException is printed, so some fields may still
                // hold values from an earlier response.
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

    public String getLivePlatformId() {
        return livePlatformId;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String getLivePlatformUrl() {
        return livePlatformUrl;
    }
}
