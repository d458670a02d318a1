/*
 * Creates a live channel with one JSON POST, outside the HttpBase form path. start() signs a
 * token, adds the request to VolleyUtil's queue and returns. The reply arrives later on the
 * listener, which stores it and then calls success, so the caller reads getResponse() inside that
 * callback. setParam must come before start, because the name is built into the token when start
 * runs.
 */
package com.belnetix.livebox.http;

import android.content.Context;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.VolleyErrorUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 暴风云 新建直播频道
 * POSTs {"token": "accessKey:sign:body"} as JSON, where body is the Base64 of
 * {"channelname", "ifpublic", "deadline"} and sign is the Base64 of its HMAC-SHA1 under the
 * secret key. The reply carries status (0 ok), channelid, gcid and url; any JSON reply is handed
 * to the caller as success, which reads it through getResponse().
 */
public class HttpBfCloudChannelCreate {
    private final String TAG = HttpBfCloudChannelCreate.class.getSimpleName();
    private static final String URL = "https://channelmgr.baofengcloud.com/createchannel";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CHANNEL_NAME = "channelname";
    private static final String KEY_IF_PUBLIC = "ifpublic";
    private static final String KEY_DEADLINE = "deadline";
    /**
     * The token stays valid for an hour.
     */
    private static final long TOKEN_TIMEOUT_SEC = 3600;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Context context;
    private String accessKey;
    private String secretKey;
    private String channelName;
    private HttpBase.CallBack mCallBack;
    private JSONObject response;

    /**
     * The keys are only read when start() builds the token, so they must not be null by then.
     */
    public HttpBfCloudChannelCreate(Context context, String accessKey, String secretKey) {
        this.context = context;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * @param channelName 频道名称
     */
    public void setParam(String channelName) {
        this.channelName = channelName;
    }

    public void setCallBack(HttpBase.CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * If the token can't be built, the exception's text goes to the caller as an error and nothing
     * is sent.
     */
    public void start() {
        JSONObject body = new JSONObject();
        try {
            body.put(KEY_TOKEN, createToken());
        } catch (JSONException | GeneralSecurityException e) {
            e.printStackTrace();
            if (mCallBack != null) {
                mCallBack.error(e.toString());
            }
            return;
        }
        LogUtils.d(TAG, "channel create url:" + URL);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, body,
                listener, errorListener);
        VolleyUtil.getRequestQueue().add(request);
    }

    private String createToken() throws JSONException, GeneralSecurityException {
        JSONObject json = new JSONObject();
        json.put(KEY_CHANNEL_NAME, channelName);
        json.put(KEY_IF_PUBLIC, 1);
        // The deadline is in seconds: a clock of 5,000,999 ms gives 5,000 + 3600 = 8,600.
        json.put(KEY_DEADLINE, System.currentTimeMillis() / 1000 + TOKEN_TIMEOUT_SEC);
        // NO_WRAP keeps the Base64 on one line, so no line break ends up inside the
        // colon-separated token.
        String encodedJson = Base64.encodeToString(json.toString().getBytes(UTF_8), Base64.NO_WRAP);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(UTF_8), "HmacSHA1"));
        // The signature covers the Base64 text of the body, the same bytes that are placed after
        // the last colon.
        byte[] sign = mac.doFinal(encodedJson.getBytes(UTF_8));
        String encodedSign = Base64.encodeToString(sign, Base64.NO_WRAP);

        return accessKey + ":" + encodedSign + ":" + encodedJson;
    }

    private Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject object) {
            LogUtils.d(TAG, "response:" + object.toString());
            // Stored before success() so the callback can read it; each reply overwrites the
            // previous one.
            response = object;
            if (mCallBack != null) {
                mCallBack.success();
            }
        }
    };

    /**
     * Transport and HTTP errors reach the caller as a message that VolleyErrorUtils builds with
     * the context.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            LogUtils.e(TAG, volleyError.toString());
            if (mCallBack != null) {
                mCallBack.error(VolleyErrorUtils.getMessage(volleyError, context));
            }
        }
    };

    /**
     * Null until a JSON reply has arrived.
     */
    public JSONObject getResponse() {
        return response;
    }
}
