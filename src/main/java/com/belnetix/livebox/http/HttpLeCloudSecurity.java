/*
 * Sends the security settings for one activity as a signed POST, turning off push authentication,
 * the IP white list and the player domain white list. The listener does not read the reply body:
 * any reply Volley delivers as a success is reported as success(). Failures go through the base
 * error listener.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.Map;
import java.util.TreeMap;

public class HttpLeCloudSecurity extends HttpLeCloudBase {
    private final String TAG = HttpLeCloudSecurity.class.getSimpleName();
    private final String KEY_NEEDED_PUSH_AUTH = "neededPushAuth";
    private final String KEY_NEED_IP_WHITE_LIST = "needIpWhiteList";
    private final String KEY_NEED_PLAYER_DOMAIN_WHITE_LIST = "needPlayerDomainWhiteList";
    private Map<String, String> paramMap;

    public HttpLeCloudSecurity(Context context, int userId, String secretKey) {
        super(context, Request.Method.POST, userId, secretKey);
        paramMap = new TreeMap<>();
    }

    /**
     * All three flags are sent as "0" on every call; only the activity ID changes.
     */
    public void setParam(String activityId) {
        paramMap.put(KEY_ACTIVITY_ID, activityId);
        paramMap.put(KEY_NEEDED_PUSH_AUTH, "0");
        paramMap.put(KEY_NEED_IP_WHITE_LIST, "0");
        paramMap.put(KEY_NEED_PLAYER_DOMAIN_WHITE_LIST, "0");
    }

    @Override
    protected Response.Listener getListener() {
            return new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (getCallBack() != null) {
                        getCallBack().success();
                    }
                }
            };
    }

    @Override
    protected Map<String, String> getParam() {
        // The base's method, ver, userid and timestamp are combined with these four keys in one
        // sorted map before signing.
        Map<String, String> tmpMap = super.getParam();
        tmpMap.putAll(paramMap);
        return tmpMap;
    }

    @Override
    protected String getMethod() {
        return "lecloud.cloudlive.activity.sercurity.config";
    }

    @Override
    protected String getVer() {
        return "3.1";
    }
}
