/*
 * A Volley POST request that sends paramMap as form parameters and parses the reply body as a JSON
 * object. Outgoing headers get the entries from LiveBoxApplication.getCookie(). On the way back,
 * if the response headers contain a Set-Cookie, its value is copied into the JSON under "Cookie"
 * so the listener can read it. Decoding or JSON failures become a ParseError, which goes to the
 * error listener instead of the listener.
 */
package com.belnetix.livebox.utils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belnetix.livebox.application.LiveBoxApplication;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectPostRequest extends Request<JSONObject> {
  private static final String TAG = "HttpRequest";

  private Map<String, String> paramMap;
  private Response.Listener<JSONObject> listener;

  public JsonObjectPostRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                               Map<String, String> paramMap) {
    super(Method.POST, url, errorListener);
    this.paramMap = paramMap;
    this.listener = listener;
  }

  @Override
  protected Map<String, String> getParams() throws AuthFailureError {
    return paramMap;
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
    Response<JSONObject> response;
    String networkResponse_str = "";
    try {
      networkResponse_str = new String(networkResponse.data, "UTF-8");
      //为获取接口signin时服务器返回的cookie
      String pattern = "Set-Cookie.*?;";
      Pattern r = Pattern.compile(pattern);
      Matcher m = r.matcher(networkResponse.headers.toString());
      if (m.find()) {
        String cookie = m.group();
        // Keeps the text from index 13 up to, but not including, the closing semicolon; a
        // 30-character match gives 16 characters.
        cookie = cookie.substring(13, cookie.length() - 1);
        JSONObject jsonObject = new JSONObject(networkResponse_str);
        jsonObject.put("Cookie", cookie);
        LogUtils.d(TAG, "Cookie:" + cookie);
        response = Response.success(
            jsonObject,
            HttpHeaderParser.parseCacheHeaders(networkResponse));
      } else {
        response = Response.success(
            new JSONObject(networkResponse_str),
            HttpHeaderParser.parseCacheHeaders(networkResponse));
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      response = Response.error(new ParseError(e));
    } catch (JSONException je) {
      je.printStackTrace();
      // Logs the raw body so that a reply which is not JSON can be inspected.
      Log.e(TAG, "networkResponse:" + networkResponse_str);
      response = Response.error(new ParseError(je));
    }
    return response;
  }

  @Override
  protected void deliverResponse(JSONObject jsonObject) {
    listener.onResponse(jsonObject);
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    Map<String, String> headers = super.getHeaders();
    // Volley's default header map is an immutable empty map, so it is replaced with a HashMap
    // before putAll.
    if (headers == null || headers.equals(Collections.emptyMap())) {
      headers = new HashMap<String, String>();
    }

    // When there is no cookie map, the headers go out without cookie entries.
    if (LiveBoxApplication.getCookie() != null) {
      headers.putAll(LiveBoxApplication.getCookie());
    }
    return headers;
  }
}
