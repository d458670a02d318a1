/*
 * Sets or reads a live activity's invite code and whether the code is required, using one request
 * object. Its mode comes from the setParam overload called last: the three-argument form builds a
 * set request and the one-argument form a get request, and getHttpPath picks the endpoint from
 * that stored mode. The Volley listener passes the response to parse. parse copies invite_code and
 * type from the result into the fields read by getInviteCode and isUseInviteCode, then reports
 * success, failure or a cookie error to the CallBack.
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

public class HttpLiveInvite extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveInvite";

    private final String KEY_INVITE_CODE = "invite_code";
    private final String KEY_TYPE = "type";
    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    private boolean useInviteCode;
    private String inviteCode;

    public HttpLiveInvite(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Rebuilds the parameter map on every call so values from an earlier request do not carry
     * over. A null inviteCode or useInviteCode leaves that key out, so a set request can change
     * just one of them: (id, null, true) sends only id and type=1.
     */
    private void setParam(String activityId, String inviteCode, Boolean useInviteCode, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        if (inviteCode != null) {
            paramMap.put(KEY_INVITE_CODE, inviteCode);
        }
        if (useInviteCode != null) {
            paramMap.put(KEY_TYPE, useInviteCode ? "1" : "0");
        }
    }

    public void setParam(String activityId, String inviteCode, Boolean useInviteCode) {
        setParam(activityId, inviteCode, useInviteCode, 1);
    }

    public void setParam(String activityId) {
        setParam(activityId, null, null, 2);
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
            // Parsing happens only when a CallBack is registered, since every result path reports
            // to it; otherwise the response is just logged.
            if(getCallBack() != null){
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        String url;
        if (method == 1){
            url = "https://?/lrvp/api/public/live/live/setInviteCode";
        } else {
            url = "https://?/lrvp/api/public/live/live/getInviteCode";
        }

        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    try {
                        if (json.has(KEY_INVITE_CODE)) {
                            inviteCode = json.getString(KEY_INVITE_CODE);
                        }
                        if (json.has(KEY_TYPE)) {
                            // The server's type is read as a string and parsed. 1 maps to true and
                            // 0 to false; any other number leaves useInviteCode as it was.
                            int value = Integer.valueOf(json.getString(KEY_TYPE));
                            if (value == 1) {
                                useInviteCode = true;
                            } else if (value == 0){
                                useInviteCode = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Success is reported even when json is null or a field failed to parse, so the
                // getters can still hold values from an earlier response.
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

    public String getInviteCode() {
        return inviteCode;
    }

    public boolean isUseInviteCode() {
        return useInviteCode;
    }
}
