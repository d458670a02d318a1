/*
 * Static accessors over three SharedPreferences files: app_info for login state and app flags,
 * box_info_<serial> for each box, and platform_info_<platform> for each platform account. Each
 * setter writes one key (setBoxVersion writes two) and calls commit(), so the value is on disk
 * when the method returns. Each getter falls back to a fixed default when the key is absent. All
 * files are reached through LiveBoxApplication.getApplication(), so that object must exist before
 * any call.
 */
package com.belnetix.livebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnetix.livebox.application.LiveBoxApplication;

/**
 * SharedPreference 工具类
 *
 */
public class SharedPrefUtils {
    /**
     * These strings are the stored key names; renaming one makes values already saved under the
     * old name unreachable.
     */
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_LOGIN_USER = "login_user";
    private static final String KEY_LOGIN_PASSWD = "login_passwd";
    private static final String KEY_LOGIN_ID = "login_id";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_CONNECTED_BOX_ADDR = "box_addr";
    private static final String KEY_BOX_NAME = "box_name";
    private static final String KEY_LIVE_QUALITY = "live_quality";
    private static final String KEY_NETWORK_TYPE = "network_type";
    private static final String KEY_SW_VERSION = "sw_version";
    private static final String KEY_HW_VERSION = "hw_version";
    private static final String KEY_WIFI_SSID = "ssid";
    private static final String KEY_SIGNAL_FORMAT = "signal_format";
    private static final String KEY_SIGNAL_FORMAT_MODE = "signal_format_mode";
    private static final String KEY_APP_HAS_NEW_VERSION = "app_has_new_version";
    private static final String KEY_PLATFORM_ACCOUNT = "account";
    private static final String KEY_PLATFORM_PASSWORD = "password";
    private static final String KEY_PLATFORM_IS_REMEMBER = "is_remember";
    private static final String KEY_IS_FIRST_START = "is_first_start";

    /*U profile store*/
    private static final String XML_APP_INFO = "app_info";
    /**
     * %1$s takes the box serial, so "SN01" gives the file box_info_SN01 and each box has its own
     * file.
     */
    private static final String XML_BOX_INFO = "box_info_%1$s";
    /**
     * The same scheme is used per platform name, so "abc" gives platform_info_abc.
     */
    private static final String XML_PLATFORM_INFO = "platform_info_%1$s";

    public static void setAppHasNewVersion(boolean has_new_version) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        editor.putBoolean(KEY_APP_HAS_NEW_VERSION, has_new_version).commit();
    }

    public static boolean getAppHasNewVersion() {
        return getAppInfoSharedPreferences().getBoolean(KEY_APP_HAS_NEW_VERSION, false);
    }

    public static void setLoginUser(String user) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        // The login user is stored as given and survives removeAppInfo, unlike the login id and
        // the cookie.
        editor.putString(KEY_LOGIN_USER, user).commit();
    }

    public static String getLoginUser() {
        return getAppInfoSharedPreferences().getString(KEY_LOGIN_USER, "");
    }

    public static void setLoginPasswd(String passwd) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        editor.putString(KEY_LOGIN_PASSWD, passwd).commit();
    }

    public static String getLoginPasswd() {
        return getAppInfoSharedPreferences().getString(KEY_LOGIN_PASSWD, "");
    }

    public static void setLoginId(String id) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        editor.putString(KEY_LOGIN_ID, id).commit();
    }

    public static String getLoginId() {
        return getAppInfoSharedPreferences().getString(KEY_LOGIN_ID, "");
    }

    public static void setFirstStart() {
       // Writes false. Since isFirstStart defaults to true, it returns true until this is called
       // and false on every read afterwards.
       getAppInfoSharedPreferences().edit().putBoolean(KEY_IS_FIRST_START, false).commit();
    }

    public static boolean isFirstStart() {
        return getAppInfoSharedPreferences().getBoolean(KEY_IS_FIRST_START, true);
    }

    public static void setLogin(boolean is_login) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        editor.putBoolean(KEY_IS_LOGIN, is_login).commit();
    }

    public static boolean isLogin() {
        return getAppInfoSharedPreferences().getBoolean(KEY_IS_LOGIN, false);
    }

    public static void setCookie(String cookie) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        // The cookie is kept as one string; getCookie returns an empty string when none was saved.
        editor.putString(KEY_COOKIE, cookie).commit();
    }

    public static String getCookie() {
        return getAppInfoSharedPreferences().getString(KEY_COOKIE, "");
    }

    public static void setUserInfo(String user_info_json_str) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        editor.putString(KEY_USER_INFO, user_info_json_str).commit();
    }

    public static String getUserInfo() {
        // Unlike the other string getters, this defaults to null, so a missing value comes back as
        // null, not as an empty string.
        return getAppInfoSharedPreferences().getString(KEY_USER_INFO, null);
    }

    public static String getConnectedBoxAddr() {
        return getAppInfoSharedPreferences().getString(KEY_CONNECTED_BOX_ADDR, "");
    }

    public static void setConnectedBoxAddr(String addr) {
        SharedPreferences.Editor editor = getAppInfoSharedPreferences().edit();
        // The connected box address lives in app_info, not in a box file, so delBoxInfo leaves it
        // in place and removeAppInfo clears it.
        editor.putString(KEY_CONNECTED_BOX_ADDR, addr).commit();
    }

    public static void delBoxInfo(String box_sn) {
        // clear() drops every key in that box's file (name, quality, network type, versions, SSID,
        // signal settings) and leaves other boxes' files untouched.
        SharedPreferences.Editor editor = getBoxInfoSharedPreferences(box_sn).edit();
        editor.clear().commit();
    }

    public static void setBoxName(String box_sn, String name) {
        getBoxInfoSharedPreferences(box_sn).edit().putString(KEY_BOX_NAME, name).commit();
    }

    public static String getBoxName(String box_sn) {
        return getBoxInfoSharedPreferences(box_sn).getString(KEY_BOX_NAME, "");
    }

    public static void setLiveQuality(String box_sn, int quality) {
        getBoxInfoSharedPreferences(box_sn).edit().putInt(KEY_LIVE_QUALITY, quality).commit();
    }

    public static int getLiveQuality(String box_sn) {
        // The integer getters for a box return 0 when unset, the same as a stored 0, so the two
        // cases cannot be told apart.
        return getBoxInfoSharedPreferences(box_sn).getInt(KEY_LIVE_QUALITY, 0);
    }

    public static void setNetworkType(String box_sn, int networkType) {
        getBoxInfoSharedPreferences(box_sn).edit().putInt(KEY_NETWORK_TYPE, networkType).commit();
    }

    public static int getNetworkType(String box_sn) {
        return getBoxInfoSharedPreferences(box_sn).getInt(KEY_NETWORK_TYPE, 0);
    }

    public static void setBoxVersion(String box_sn, BoxVersion version) {
        SharedPreferences.Editor editor = getBoxInfoSharedPreferences(box_sn).edit();
        // Both versions go into one editor and are saved by a single commit, so they are written
        // together.
        editor.putString(KEY_SW_VERSION, version.swVersion);
        editor.putString(KEY_HW_VERSION, version.hwVersion);
        editor.commit();
    }

    public static BoxVersion getBoxVersion(String box_sn) {
        BoxVersion version = new BoxVersion();
        // Each field defaults to "" on its own, so a box never given a version yields a BoxVersion
        // with two empty strings, never null.
        version.swVersion = getBoxInfoSharedPreferences(box_sn).getString(KEY_SW_VERSION, "");
        version.hwVersion = getBoxInfoSharedPreferences(box_sn).getString(KEY_HW_VERSION, "");
        return version;
    }

    public static void setWifiSSid(String box_sn, String ssid) {
        getBoxInfoSharedPreferences(box_sn).edit().putString(KEY_WIFI_SSID, ssid).commit();
    }

    public static String getWifiSSid(String box_sn) {
        return getBoxInfoSharedPreferences(box_sn).getString(KEY_WIFI_SSID, "");
    }

    public static void setSignalFormatMode(String box_sn, int mode) {
        // The signal format and its mode are separate int keys; setting one leaves the other
        // unchanged.
        getBoxInfoSharedPreferences(box_sn).edit().putInt(KEY_SIGNAL_FORMAT_MODE, mode).commit();
    }

    public static int getSignalFormatMode(String box_sn) {
        return getBoxInfoSharedPreferences(box_sn).getInt(KEY_SIGNAL_FORMAT_MODE, 0);
    }

    public static void setSignalFormat(String box_sn, int signalFormat) {
        getBoxInfoSharedPreferences(box_sn).edit().putInt(KEY_SIGNAL_FORMAT, signalFormat).commit();
    }

    public static int getSignalFormat(String box_sn) {
        return getBoxInfoSharedPreferences(box_sn).getInt(KEY_SIGNAL_FORMAT, 0);
    }

    /**
     * The platform setters take the value first and the platform name second, the reverse of the
     * box setters.
     */
    public static void setPlatformRememberAccount(boolean isRemember, String platform) {
        SharedPreferences.Editor editor = getPlatformInfoSharedPreferences(platform).edit();
        editor.putBoolean(KEY_PLATFORM_IS_REMEMBER, isRemember).commit();
    }

    public static boolean getPlatformRememberAccount(String platform) {
        // Each platform name has its own file, so one platform's flag, account and password never
        // affect another's.
        return getPlatformInfoSharedPreferences(platform).getBoolean(KEY_PLATFORM_IS_REMEMBER, false);
    }

    public static void setPlatformAccount(String account, String platform) {
        SharedPreferences.Editor editor = getPlatformInfoSharedPreferences(platform).edit();
        editor.putString(KEY_PLATFORM_ACCOUNT, account).commit();
    }

    public static String getPlatformAccount(String platform) {
        return getPlatformInfoSharedPreferences(platform).getString(KEY_PLATFORM_ACCOUNT, "");
    }

    public static void setPlatformPassword(String password, String platform) {
        SharedPreferences.Editor editor = getPlatformInfoSharedPreferences(platform).edit();
        editor.putString(KEY_PLATFORM_PASSWORD, password).commit();
    }

    public static String getPlatformPassword(String platform) {
        return getPlatformInfoSharedPreferences(platform).getString(KEY_PLATFORM_PASSWORD, "");
    }

    /**
     * A plain holder for the two version strings; getBoxVersion always returns a new instance.
     */
    public static class BoxVersion {
        public String hwVersion;
        public String swVersion;
    }

    public static void removeAppInfo() {
        // Removes the login flag, cookie, login id, connected box address and user info, and keeps
        // the login user, password, first-start flag and new-version flag.
        getAppInfoSharedPreferences().edit().remove(KEY_IS_LOGIN)
                .remove(KEY_COOKIE).remove(KEY_LOGIN_ID).remove(KEY_CONNECTED_BOX_ADDR)
                .remove(KEY_USER_INFO).commit();
    }

    private static SharedPreferences getAppInfoSharedPreferences() {
        // The file name is fixed, so every call reads and writes the same app_info file.
        return LiveBoxApplication.getApplication().getSharedPreferences(XML_APP_INFO, Context.MODE_APPEND);
    }

    private static SharedPreferences getBoxInfoSharedPreferences(String box_sn) {
        // A null serial is formatted as the text "null", giving box_info_null.
        String xmlName = String.format(XML_BOX_INFO, box_sn);
        return LiveBoxApplication.getApplication().getSharedPreferences(xmlName, Context.MODE_APPEND);
    }

    private static SharedPreferences getPlatformInfoSharedPreferences(String platform) {
        String xmlName = String.format(XML_PLATFORM_INFO, platform);
        return LiveBoxApplication.getApplication().getSharedPreferences(xmlName, Context.MODE_APPEND);
    }
}
