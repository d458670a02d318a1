/*
 * Looks up the push URL for an activity. The activity ID from setParam is merged into the base's
 * signed parameters, and the base sends the request. The listener reads the reply's lives array
 * and keeps the pushUrl of its first entry for getPushUrl().
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.utils.LogUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signed GET. setParam must run before start() so that activityId is included and
 * signed.
 */
public class HttpLeCloudPushInfo extends HttpLeCloudBase {
    private final String TAG = HttpLeCloudPushInfo.class.getSimpleName();
    private final String KEY_LIVES = "lives";
    private final String KEY_PUSH_URL = "pushUrl";
    private Map<String, String> paramMap;
    private String pushUrl;

    public HttpLeCloudPushInfo(Context context, int userId, String secretKey) {
        super(context, userId, secretKey);
        paramMap = new TreeMap<>();
    }

    public void setParam(String activityId) {
        paramMap.put(KEY_ACTIVITY_ID, activityId);
    }

    public String getPushUrl() {
        return pushUrl;
    }

    @Override
    protected Response.Listener getListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    LogUtils.d(TAG, jsonObject.toString(4));
                    // Only index 0 of lives is read, and later entries are ignored. A missing or
                    // empty array, or a first entry without pushUrl, leaves pushUrl at its
                    // previous value.
                    if (jsonObject.has(KEY_LIVES)) {
                        // getJSONArray throws if lives is present but is not an array, and that
                        // path ends in the catch with error().
                        JSONArray jsonArray = jsonObject.getJSONArray(KEY_LIVES);
                        if(jsonArray.length() != 0) {
                            JSONObject liveJson = jsonArray.getJSONObject(0);
                            if(liveJson.has(KEY_PUSH_URL)) {
                                pushUrl = liveJson.getString(KEY_PUSH_URL);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getCallBack() != null) {
                        getCallBack().error(e.getMessage());
                    }
                    return;
                }

                // A body without a push URL still reports success, so getPushUrl() may still be null.
                if (getCallBack() != null) {
                    getCallBack().success();
                }
            }
        };
    }

    @Override
    protected Map<String, String> getParam() {
        // The activity ID joins the base's sorted map, so it is covered by the signature.
        Map<String, String> tmpMap = super.getParam();
        tmpMap.putAll(paramMap);
        return tmpMap;
    }

    @Override
    protected String getMethod() {
        return "lecloud.cloudlive.activity.getPushUrl";
    }

    @Override
    protected String getVer() {
        return "3.1";
    }
}
