/*
 * A Volley StringRequest with cookie handling: cookies listed in numbered response headers go to
 * an ICookieListener, and a map set with setCookies is sent as one Cookie header. StringRequest
 * still decodes the body into a String, and setParam supplies form parameters for the body.
 */
package com.belnetix.livebox.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.belnetix.livebox.interfaces.ICookieListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Http具有cookie的请求
 */
public class CustomStringRequest extends StringRequest {

    private final String TAG = CustomStringRequest.class.getSimpleName();

    private ICookieListener mCookieListener;
    private Map<String, String> cookiesMap;
    /**
     * Returned by getParams; a null or empty map means Volley sends no form body.
     */
    private Map<String, String> paramMap;

    public CustomStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public CustomStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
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
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Cookie-Number must be a decimal count n, with Set-Cookie-0 to Set-Cookie-(n-1) present;
        // each value is cut at the first ';', so "uid=7; HttpOnly" is stored as uid -> uid=7.
        if (response.headers.containsKey("Cookie-Number")) {
            int cookiesNum = Integer.valueOf(response.headers.get("Cookie-Number"));
            Map<String, String> cookiesMap = new HashMap<>();
            for (int i = 0; i < cookiesNum; i++) {
                String[] cookieAttr = response.headers.get("Set-Cookie-" + i).split(";");
                LogUtils.d(TAG, "response cookie==> " + cookieAttr[0].split("=")[0]);
                String[] cookieKeyValue = cookieAttr[0].split("=");
                cookiesMap.put(cookieKeyValue[0], cookieAttr[0]);
            }

            // This map is local and only reaches the listener; a later request sends these cookies
            // only if setCookies is called on it.
            if (mCookieListener != null) {
                mCookieListener.cookie(cookiesMap);
            }
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return paramMap;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Request's default is an immutable empty map, so a new HashMap replaces it before any
        // put.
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
        // Cuts the trailing "; " left by the loop, so a single cookie gives just "uid=7".
        String cookie = sBuf.substring(0, sBuf.toString().length() - 2);
        headers.put("Cookie", cookie);
        LogUtils.d(TAG, "request cookie==> " + cookiesMap.keySet());

        return headers;
    }
}
