/*
 * Helpers for the share sheet. getShareList builds the eight labeled icons. The other methods act
 * on an EventEntity: one copies its platform URL to the clipboard, and two open a mail or SMS app
 * with its H5 URL.
 */
package com.belnetix.livebox.utils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.EventEntity;
import com.belnetix.livebox.ui.adapter.ShareListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
  public static List<ShareListAdapter.ViewContent> getShareList(Context context) {
    // Each row is {label, icon}, and the list keeps this order, so WeChat friends is index 0 and
    // copy link is index 7.
    Object[][] objects = new Object[][]{
        {context.getString(R.string.wechat_friends), context.getResources().getDrawable(R.mipmap.share_to_icon_wx)},
        {context.getString(R.string.wechat_circle_of_friends), context.getResources().getDrawable(R.mipmap.share_to_icon_wxq)},
        {context.getString(R.string.qq), context.getResources().getDrawable(R.mipmap.share_to_icon_qq)},
        {context.getString(R.string.sms), context.getResources().getDrawable(R.mipmap.share_to_icon_sms)},
        {context.getString(R.string.weibo), context.getResources().getDrawable(R.mipmap.share_to_icon_weibo)},
        {context.getString(R.string.qzone), context.getResources().getDrawable(R.mipmap.share_to_icon_qzone)},
        {context.getString(R.string.email), context.getResources().getDrawable(R.mipmap.share_to_icon_mail)},
        {context.getString(R.string.copy_link), context.getResources().getDrawable(R.mipmap.share_to_icon_copy)}
    };
    List<ShareListAdapter.ViewContent> list = new ArrayList<>();
    for (int i = 0; i < objects.length; i++) {
      // The casts depend on column 0 being a String and column 1 a Drawable.
      ShareListAdapter.ViewContent content = new ShareListAdapter.ViewContent((String)objects[i][0],(Drawable)objects[i][1]);
      list.add(content);
    }
    return list;
  }
  /**
   * 复制链接
   */
  public static void copy(EventEntity eventEntity,Activity activity){
    String letvUrl = eventEntity.platformUrl;
    ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // Copies platformUrl, not the h5Url that mail and SMS send.
    cmb.setText(letvUrl);
  }

  /**
   * 发邮件
   */
  public static void sendMail(EventEntity eventEntity, Activity activity) {
    // A bare mailto: leaves the recipient empty; the subject is the event name and the body is the
    // H5 URL.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, eventEntity.name);
    intent.putExtra(Intent.EXTRA_TEXT, eventEntity.h5Url);
    // If no app can handle the intent, the method returns without starting anything, instead of
    // startActivity throwing.
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(intent);
    }
  }

  /**
   * 发短信
   */
  public static void sendSms(EventEntity eventEntity, Activity activity) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    // The sms_body extra carries only the H5 URL, and the bare smsto: leaves the recipient empty.
    intent.putExtra("sms_body", eventEntity.h5Url);
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(intent);
    }
  }


}
