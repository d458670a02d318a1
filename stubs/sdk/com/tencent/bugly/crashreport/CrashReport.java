// Stand-in for the Bugly crash-report SDK: does nothing, so no report leaves the machine.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
