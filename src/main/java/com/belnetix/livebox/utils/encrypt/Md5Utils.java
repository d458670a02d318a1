package com.belnetix.livebox.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes an MD5 digest of a string's UTF-8 bytes and formats it as hex, in lower or upper case.
 */
public class Md5Utils {

    /**
     * Hex MD5 of the UTF-8 bytes of str, 32 chars.
     */
    public static String md5(String str, boolean upperCase) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        // Each of the 16 digest bytes becomes two hex digits. Masking gives the unsigned value
        // 0-255, so byte -1 prints as ff.
        for (byte b : digest) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
