/*
 * Hands out increasing request codes from one lazily created shared instance.
 */
package com.belnetix.livebox.utils;

/**
 * 生成请求码
 */
public class RequestCodeGenerate {
  private static RequestCodeGenerate generate;
  private int requestCode = 1;

  private RequestCodeGenerate() {

  }

  public static RequestCodeGenerate getInstance() {
    if (generate == null) {
      generate = new RequestCodeGenerate();
    }
    return generate;
  }

  public int generate() {
    // Returns 1 on the first call, then 2, 3 and so on.
    return requestCode++;
  }
}
