// Stand-in for the Weibo SDK: makes IWeiboShareAPI handles; nothing leaves the machine, every
// request sent through any of them is recorded in SENT_REQUESTS.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

    /** Every request sent through sendRequest, oldest first. */
    public static final List<BaseRequest> SENT_REQUESTS = new ArrayList<>();

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                SENT_REQUESTS.add(request);
                return true;
            }
        };
    }
}
