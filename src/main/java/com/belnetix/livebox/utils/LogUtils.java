/*
 * A logging facade with levels v, d, i, w, e and more. Each level has overloads for a tag, a
 * default tag, an on/off flag and format arguments. Every body is empty, so calls such as
 * LogUtils.d(TAG, "Cookie:" + cookie) produce no output; the caller still builds the message
 * string.
 */
package com.belnetix.livebox.utils;

public class LogUtils {

    private static final String APP_TAG = "LiveBox";

    public static void v(String TAG, String msg) {
    }

    public static void v(String msg) {
    }

    public static void v(String TAG, boolean isPrintLog, String msg) {
    }

    /**
     * The Object... overloads accept format arguments, but nothing is formatted here.
     */
    public static void v(String TAG, String msg, Object... params) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void d(String msg) {
    }

    public static void d(String TAG, boolean isPrintLog, String msg) {
    }

    public static void d(String TAG, String msg, Object... params) {
    }

    public static void i(String TAG, String msg) {
    }

    public static void i(String msg) {
    }

    public static void i(String TAG, boolean isPrintLog, String msg) {
    }

    public static void i(String TAG, String msg, Object... params) {
    }

    public static void w(String TAG, String msg) {
    }

    public static void w(String msg) {
    }

    public static void w(String TAG, boolean isPrintLog, String msg) {
    }

    public static void w(String TAG, String msg, Object... params) {
    }

    public static void e(String TAG, String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String TAG, boolean isPrintLog, String msg) {
    }

    public static void e(String TAG, String msg, Object... params) {
    }

    public static void more(String TAG, String msg) {
    }

}
