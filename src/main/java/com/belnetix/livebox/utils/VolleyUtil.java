package com.belnetix.livebox.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's one Volley queue.
 */
public class VolleyUtil {

    private static RequestQueue requestQueue;

    /**
     * Builds the queue; a later call (a new Application, as in tests) stops and replaces it.
     */
    public static void initialize(Context context) {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = Volley.newRequestQueue(context, new CookieHurlStack());
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Volley keeps one value per header name, so the n Set-Cookie headers of a reply are handed on
     * as "Cookie-Number: n" and "Set-Cookie-0" .. "Set-Cookie-(n-1)" with the original values
     * ("name=value; Path=/"), which is what Custom*Request and JsonObjectPostRequest read. The
     * plain Set-Cookie header is dropped.
     */
    private static class CookieHurlStack extends HurlStack {

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            HttpResponse response = super.executeRequest(request, additionalHeaders);
            List<Header> headers = new ArrayList<>();
            int cookieNum = 0;
            for (Header header : response.getHeaders()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    String value = header.getValue();
                    // JsonObjectPostRequest takes the pair up to the first ';'.
                    if (!value.contains(";")) {
                        value += ";";
                    }
                    headers.add(new Header("Set-Cookie-" + cookieNum, value));
                    cookieNum++;
                } else {
                    headers.add(header);
                }
            }
            if (cookieNum > 0) {
                headers.add(new Header("Cookie-Number", String.valueOf(cookieNum)));
            }
            return new HttpResponse(response.getStatusCode(), headers,
                    response.getContentLength(), response.getContent());
        }
    }
}
