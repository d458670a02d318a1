/*
 * A Volley request that parses the response body into a JSONObject and carries cookies both ways.
 * Cookies from the numbered Set-Cookie headers reach the ICookieListener before the body is
 * parsed; a map set with setCookies goes out as one Cookie header, and setParam supplies form
 * parameters. Parsing runs on a Volley worker thread, and deliverResponse hands the result to the
 * Response.Listener.
 */
package com.belnetix.livebox.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belnetix.livebox.interfaces.ICookieListener;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http具有cookie的请求
 */
public class CustomJsonObjectRequest extends Request<JSONObject> {

    private final String TAG = CustomJsonObjectRequest.class.getSimpleName();

    /**
     * Called by deliverResponse with the parsed object, which is null when the body was empty.
     */
    private Response.Listener<JSONObject> listener;
    /**
     * Returned by getParams; Volley encodes it as the body only when it is non-null and non-empty,
     * so without setParam no form body is sent.
     */
    private Map<String, String> paramMap;
    private ICookieListener mCookieListener;
    private Map<String, String> cookiesMap;

    public CustomJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public CustomJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    public void setParam(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public void setCookieListener(ICookieListener cookieListener) {
        mCookieListener = cookieListener;
    }

    public void setCookies(Map<String, String> cookiesMap) {
        this.cookiesMap = cookiesMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Cookie-Number gives n, then Set-Cookie-0 to Set-Cookie-(n-1) are each cut at the first
        // ';' and keyed by cookie name. The map is local, so the cookies this request sends stay
        // unchanged.
        if (response.headers.containsKey("Cookie-Number")) {
            int cookiesNum = Integer.valueOf(response.headers.get("Cookie-Number"));
            Map<String, String> cookiesMap = new HashMap<>();
            for (int i = 0; i < cookiesNum; i++) {
                String[] cookieAttr = response.headers.get("Set-Cookie-" + i).split(";");
                LogUtils.d(TAG, "response cookie==> " + cookieAttr[0].split("=")[0]);
                String[] cookieKeyValue = cookieAttr[0].split("=");
                cookiesMap.put(cookieKeyValue[0], cookieAttr[0]);
            }

            // Runs before the body is parsed, so the listener gets the cookies even when parsing
            // then fails.
            if (mCookieListener != null) {
                mCookieListener.cookie(cookiesMap);
            }
        }

        Response<JSONObject> result;
        try {
            String jsonString = new String(response.data, "UTF-8");
            // An empty body counts as success with a null result, not as a parse error.
            if (jsonString.isEmpty()) {
                result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return paramMap;
    }

    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        listener.onResponse(jsonObject);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // The default map from Request is immutable and empty, so a HashMap takes its place before
        // Cookie is added.
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<>();
        }

        if (cookiesMap == null || cookiesMap.size() == 0) {
            return headers;
        }

        StringBuffer sBuf = new StringBuffer();
        for (String key : cookiesMap.keySet()) {
            sBuf.append(cookiesMap.get(key));
            sBuf.append("; ");
        }
        // Removes the final "; ": entries sid -> "sid=abc" and uid -> "uid=7" give "sid=abc;
        // uid=7" in map iteration order.
        String cookie = sBuf.substring(0, sBuf.toString().length() - 2);
        headers.put("Cookie", cookie);
        LogUtils.d(TAG, "request cookie==> " + cookiesMap.keySet());

        return headers;
    }
}
