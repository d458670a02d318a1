// Stand-in for the WeChat SDK: makes IWXAPI handles; nothing leaves the machine, every request sent
// through any of them is recorded in SENT_REQUESTS.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    /** Every request sent through sendReq, oldest first. */
    public static final List<BaseReq> SENT_REQUESTS = new ArrayList<>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SENT_REQUESTS.add(req);
                return true;
            }
        };
    }
}
