package com.belnetix.livebox.utils;

import com.belnetix.livebox.utils.encrypt.Md5Utils;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Mainland China mobile number: 11 digits, "1" then 3-9.
     */
    private static final Pattern MOBILE_NUM = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 32-char lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String str) {
        return Md5Utils.md5(str, false);
    }

    public static boolean isMobileNum(String mobile) {
        return MOBILE_NUM.matcher(mobile).matches();
    }

    /**
     * "" for null, else toString().
     */
    public static String parseObject(Object object) {
        return object == null ? "" : object.toString();
    }
}
