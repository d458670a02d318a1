/*
 * Null-tolerant conversions: null becomes 0 or "", and any other value is parsed or passed through
 * toString.
 */
package com.belnetix.livebox.utils;

public class TypeTransferUtils {
  public static int stringToInt(String str) {
    if (str == null) {
      return 0;
    }
    // Text that is not a number, such as "abc", throws NumberFormatException.
    return Integer.valueOf(str);
  }

  public static long objectToLong(Object obj) {
    if (obj == null) {
      return 0;
    }
    return Long.valueOf(obj.toString());
  }

  public static String objectToString(Object obj) {
    if (obj == null) {
      return "";
    }
    return obj.toString();
  }
}
