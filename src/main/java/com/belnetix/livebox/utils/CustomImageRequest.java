/*
 * A Volley ImageRequest that also reads and sends cookies. On a response it logs the headers,
 * collects the cookies listed in numbered headers and passes them to an ICookieListener, then lets
 * ImageRequest decode the bitmap. On sending, any map given to setCookies becomes one Cookie
 * header; cookies received never change what this request sends.
 */
package com.belnetix.livebox.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.belnetix.livebox.interfaces.ICookieListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Http具有cookie的请求
 */
public class CustomImageRequest extends ImageRequest {

    private final String TAG = CustomImageRequest.class.getSimpleName();

    private ICookieListener mCookieListener;
    /**
     * Values are sent unchanged, so each must be a full name=value string, the form the listener
     * receives.
     */
    private Map<String, String> cookiesMap;

    public CustomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    public void setCookieListener(ICookieListener cookieListener) {
        mCookieListener = cookieListener;
    }

    public void setCookies(Map<String, String> cookiesMap) {
        this.cookiesMap = cookiesMap;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        for (String key : response.headers.keySet()) {
            // cookie values are not written to the log
            LogUtils.d(TAG, "response headers==> " + key + "="
                    + (key != null && key.startsWith("Set-Cookie") ? "***" : response.headers.get(key)));
        }

        // Cookie-Number gives a decimal count n, and Set-Cookie-0 to Set-Cookie-(n-1) must then be
        // present. Each is cut at the first ';' and keyed by name: "sid=abc; Path=/" becomes sid
        // -> sid=abc, and a later cookie with the same name replaces it.
        if (response.headers.containsKey("Cookie-Number")) {
            int cookiesNum = Integer.valueOf(response.headers.get("Cookie-Number"));
            Map<String, String> cookiesMap = new HashMap<>();
            for (int i = 0; i < cookiesNum; i++) {
                String[] cookieAttr = response.headers.get("Set-Cookie-" + i).split(";");
                LogUtils.d(TAG, "response cookie==> " + cookieAttr[0].split("=")[0]);
                String[] cookieKeyValue = cookieAttr[0].split("=");
                cookiesMap.put(cookieKeyValue[0], cookieAttr[0]);
            }

            // parseNetworkResponse runs on a Volley network thread, so the listener is called
            // there, not on the main thread.
            if (mCookieListener != null) {
                mCookieListener.cookie(cookiesMap);
            }
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Volley's default headers are an immutable empty map, so a HashMap replaces it before
        // Cookie is put.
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
        // Drops the trailing "; " so two entries give "sid=abc; uid=7", in the map's iteration
        // order.
        String cookie = sBuf.substring(0, sBuf.toString().length() - 2);
        headers.put("Cookie", cookie);
        LogUtils.d(TAG, "request cookie==> " + cookiesMap.keySet());

        return headers;
    }
}
