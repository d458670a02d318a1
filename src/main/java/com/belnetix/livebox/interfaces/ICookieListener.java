/*
 * Callback that receives cookies as a map of string keys to string values.
 */
package com.belnetix.livebox.interfaces;

import java.util.Map;

public interface ICookieListener {
    void cookie(Map<String, String> cookie);
}
