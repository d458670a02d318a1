// Stand-in for the Weibo SDK: the handle an app shares through (from WeiboShareSDK).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean sendRequest(Activity activity, BaseRequest request);
}
