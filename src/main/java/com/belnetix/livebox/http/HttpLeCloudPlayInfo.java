/*
 * Fetches the player page URL for an activity. setParam stores the activity ID, and start() in the
 * base merges it into the signed parameters and sends the request. The listener keeps playPageUrl
 * from the reply, which getPlayPageUrl() returns once success() has fired.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.utils.LogUtils;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the three-argument constructor, so method is Request.Method.GET: a signed GET with the
 * activity ID in the query string.
 */
public class HttpLeCloudPlayInfo extends HttpLeCloudBase {
    private final String TAG = HttpLeCloudPlayInfo.class.getSimpleName();
    /**
     * Holds only activityId. Without setParam the request goes out with the base parameters alone.
     */
    private Map<String, String> paramMap;
    private final String KEY_PLAY_PAGE_URL = "playPageUrl";
    private String playPageUrl;

    public HttpLeCloudPlayInfo(Context context, int userId, String secretKey) {
        super(context, userId, secretKey);
        paramMap = new TreeMap<>();
    }

    public void setParam(String activityId) {
        paramMap.put(KEY_ACTIVITY_ID, activityId);
    }

    public String getPlayPageUrl() {
        return playPageUrl;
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
                    // playPageUrl stays null if the key is absent, and success() is still
                    // reported, so callers must check for null.
                    if (jsonObject.has(KEY_PLAY_PAGE_URL)) {
                        playPageUrl = jsonObject.getString(KEY_PLAY_PAGE_URL);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed reports the JSON message through error() and
                    // returns before success().
                    e.printStackTrace();
                    if (getCallBack() != null) {
                        getCallBack().error(e.getMessage());
                    }
                    return;
                }

                if (getCallBack() != null) {
                    getCallBack().success();
                }
            }
        };
    }

    @Override
    protected Map<String, String> getParam() {
        // Merging into the base's TreeMap keeps activityId inside the sorted, signed set.
        Map<String, String> tmpMap = super.getParam();
        tmpMap.putAll(paramMap);
        return tmpMap;
    }

    @Override
    protected String getMethod() {
        // API method name sent under the method key, which is also part of the signature.
        return "lecloud.cloudlive.activity.playerpage.getUrl";
    }

    @Override
    protected String getVer() {
        return "3.1";
    }
}
