/*
 * Turns a Volley request failure into a user-facing message taken from the app's string resources.
 * getMessage chooses a string by the error's class alone. handleServerError casts the error to
 * VolleyError and reads the HTTP status of its response. For 401, 404 and 422 it tries to take the
 * text from an "error" field in a JSON body, and for every other status it falls back to the
 * generic server string.
 */
package com.belnetix.livebox.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class VolleyErrorUtils {
    /**
     * The checks run in order, so a subclass must be tested before its superclass. A null or
     * non-Volley object matches no branch and gets the unknown-error string. The context must not
     * be null.
     */
    public static String getMessage(Object error, Context context) {
        String errorMessage;
        //返回错误信息给界面
        if (error instanceof TimeoutError) {
            //连接超时
            errorMessage = context.getResources().getString(R.string.timeout_error);
        } else if (error instanceof AuthFailureError) {
            //认证错误
            errorMessage = context.getResources().getString(R.string.auth_error);
        } else if (error instanceof NoConnectionError) {
            //无网络连接（NoConnectionError是NetworkError的子类，需先判断）
            errorMessage = context.getResources().getString(R.string.no_internet_error);
        } else if (error instanceof NetworkError) {
            //网络错误
            errorMessage = context.getResources().getString(R.string.network_error);
        } else if (error instanceof ParseError) {
            //返回数据解析错误
            errorMessage = context.getResources().getString(R.string.parse_error);
        } else if (error instanceof ServerError) {
            //服务端错误
            errorMessage = context.getResources().getString(R.string.server_error);
        } else {
            //未知错误
            errorMessage = context.getResources().getString(R.string.unknown_error);
        }
        return errorMessage;
    }

    @SuppressWarnings("unchecked")
    private static String handleServerError(Object err, Context context) {
        // Throws ClassCastException if the object is not a VolleyError.
        VolleyError error = (VolleyError) err;

        NetworkResponse response = error.networkResponse;
        String message;
        // A missing response gives the generic server-error string, whatever the status would have
        // been.
        if (response == null) {
            message = context.getResources().getString(R.string.server_error);
        } else {
            switch (response.statusCode) {
                    /*
                     *客户端错误
                     */
                case 401:
                case 404:
                case 422:
                    //返回的错误信息
                    try {
                        System.out.println("error:" + new String(response.data));
                        // The body is decoded with the platform default charset and is expected to
                        // be a flat JSON object of string values. Any exception while decoding,
                        // parsing or assigning the result falls back to the error's own message.
                        HashMap<String, String> result = new Gson().fromJson(new String(response.data), new TypeToken<Map<String, String>>() {
                        }.getType());
                        if (result != null && result.containsKey("error")) {
                            message = result.get("error");
                        } else {
                            // A body without an "error" key also yields the error's own message,
                            // which may be null.
                            message = error.getMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        message = error.getMessage();
                    }
                    break;
                    //服务器无法响应提交
                case 400:
                    //服务器内部错误
                case 500:
                    //服务器不支持当前请求方法
                case 405:
                // 400, 500, 405 and any status not listed above fall through to the same generic
                // server-error string.
                default:
                    message = context.getResources().getString(R.string.server_error);
            }
        }

        return message;
    }
}
