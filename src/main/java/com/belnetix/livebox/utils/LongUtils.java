/*
 * Parses any object's text as a long; null gives 0, and text that is not a number throws.
 */
package com.belnetix.livebox.utils;

public class LongUtils {
  public static long parseObject(Object obj) {
    if (obj == null) {
      return 0;
    }
    return Long.parseLong(obj.toString());
  }
}
