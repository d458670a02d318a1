/*
 * Sets or reads the live title of an activity. The two-argument setParam prepares a set request to
 * setLiveTitle with the title under name, and the one-argument form a get request to getLiveTitle.
 * getHttpPath picks the endpoint from the stored mode. A response with a registered CallBack goes
 * through HttpResultModel. On success any returned name is kept for getTitle, and failures and
 * cookie errors are forwarded to the CallBack.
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

public class HttpLiveTitle extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveTitle";

    private final String KEY_NAME = "name";

    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    /**
     * Changed only by a response, never by setParam, so it is null until the first successful read
     * that returns name.
     */
    private String title;

    public HttpLiveTitle(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Starts a new map on each call so a previous title is not resent. A null title, as the get
     * overload passes, sends only the id.
     */
    private void setParam(String activityId, String title, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        if (title != null) {
            paramMap.put(KEY_NAME, title);
        }
    }

    public void setParam(String activityId, String title) {
        setParam(activityId, title, 1);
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
            if(getCallBack() != null){
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        String url;
        if (method == 1){
            url = "https://?/lrvp/api/public/Live/V1/setLiveTitle";
        } else {
            url = "https://?/lrvp/api/public/Live/V1/getLiveTitle";
        }
        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    if (json.has(KEY_NAME)) {
                        try {
                            title = json.getString(KEY_NAME);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Called whether or not name was present, so a success does not by itself mean
                // getTitle changed.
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

    public String getTitle() {
        return title;
    }
}
