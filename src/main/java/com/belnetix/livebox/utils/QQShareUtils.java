/*
 * Shares a ShareEntity to a QQ chat or to Qzone through the Tencent SDK. Both methods fill a
 * Bundle with the same keys, taken from the entity plus the app name. Each then creates a Tencent
 * instance with the application context and passes the bundle to the SDK, which reports back
 * through the given IUiListener.
 */
package com.belnetix.livebox.utils;

import android.app.Activity;
import android.os.Bundle;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.ShareEntity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QQShareUtils {
  /**
   * 分享到 QQ好友
   * @param activity activity
   * @param listener listener
   * @param shareEntity shareEntity
   */
  public static void shareToQQ(Activity activity, IUiListener listener, ShareEntity shareEntity) {
    Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", shareEntity.title);
    params.putString("summary", shareEntity.description);
    params.putString("targetUrl", shareEntity.targetUrl);
    params.putString("imageUrl", shareEntity.coverNetPath);
    params.putString("appName", activity.getResources().getString(R.string.app_name));
    params.putInt("cflag", 0);
    // A new instance is created on every share; nothing is cached between calls.
    Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
    mTencent.shareToQQ(activity, params, listener);
  }
  /**
   * 分享到 QQ空间
   * @param activity activity
   * @param listener listener
   * @param shareEntity shareEntity
   */
  public static void shareToQzone(Activity activity, IUiListener listener, ShareEntity shareEntity) {
    Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", shareEntity.title);
    params.putString("summary", shareEntity.description);
    params.putString("targetUrl", shareEntity.targetUrl);
    // Qzone takes the image as a list, which here always holds one entry, the cover URL. shareToQQ
    // passes the same URL as a single string.
    ArrayList<String> imageUrlList = new ArrayList<>();
    imageUrlList.add(shareEntity.coverNetPath);
    params.putStringArrayList("imageUrl", imageUrlList);

    params.putString("appName", activity.getResources().getString(R.string.app_name));
    params.putInt("cflag", 0);
    Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
    mTencent.shareToQzone(activity, params, listener);
  }
}
