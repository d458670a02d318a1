// Stand-in for the QQ SDK: nothing leaves the machine; each share's parameters are recorded in
// SHARED_TO_QQ / SHARED_TO_QZONE and the listener is told the share completed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tencent {

    /** Copies of the parameters of every shareToQQ call, oldest first. */
    public static final List<Bundle> SHARED_TO_QQ = new ArrayList<>();
    /** Copies of the parameters of every shareToQzone call, oldest first. */
    public static final List<Bundle> SHARED_TO_QZONE = new ArrayList<>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QQ, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(SHARED_TO_QZONE, params, listener);
    }

    private static void share(List<Bundle> record, Bundle params, IUiListener listener) {
        record.add(new Bundle(params));
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }
}
