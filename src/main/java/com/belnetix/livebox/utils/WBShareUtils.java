/*
 * Shares a ShareEntity to Weibo as one multi-part message with a text part, an image part and a
 * webpage part, then hands it to IWeiboShareAPI to open the Weibo share screen. Each part is built
 * from the same entity fields. When the entity has no cover bitmap, the image part and the webpage
 * thumbnail each fall back to the launcher icon, decoded through shareEntity.context. That context
 * must therefore be set whenever bmpCover is null.
 */
package com.belnetix.livebox.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.ShareEntity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 新浪微博分享微博帮助类
 */
public class WBShareUtils {

    /**
     * 分享消息(兼容多种分享源，包括文本、图片、网页)
     *
     * @param mWeiboShareApi 新浪api
     * @param shareEntity 分享实体信息
     */
    public static void sendMessage(Activity activity, IWeiboShareAPI mWeiboShareApi, ShareEntity shareEntity) {
        //1.初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // All three parts are always filled in, so every share carries text, an image and a link
        // together.
        weiboMessage.textObject = getTextObj(shareEntity);
        weiboMessage.imageObject = getImageObj(shareEntity);
        weiboMessage.mediaObject = getWebpageObj(shareEntity);

        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareApi.sendRequest(activity, request);
    }

    /**
     * 创建网页消息对象。
     *
     * @return 网页消息对象。
     */
    private static WebpageObject getWebpageObj(ShareEntity shareEntity) {
        WebpageObject mediaObject = new WebpageObject();
        // Each call gets a fresh GUID, so repeated shares of the same page are separate objects.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = shareEntity.title;
        mediaObject.description = shareEntity.description;

        // 设置缩略图，无封面时使用应用图标
        Bitmap bitmap;
        // Without a cover, the icon is decoded here and decoded again in getImageObj, so one send
        // decodes it twice.
        if(shareEntity.bmpCover != null)
            mediaObject.setThumbImage(shareEntity.bmpCover);
        else{
            bitmap = BitmapFactory.decodeResource(shareEntity.context.getResources(), R.mipmap.ic_launcher_108);
            mediaObject.setThumbImage(bitmap);
        }

        // 设置webpage数据
        mediaObject.actionUrl = shareEntity.targetUrl;
        System.out.println("targetUrl:"+shareEntity.targetUrl);
        // A fixed Chinese caption is used for every share, whatever the entity's title or
        // description.
        mediaObject.defaultText = "直播地址请点这里" ;

        return mediaObject;
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private static TextObject getTextObj(ShareEntity shareEntity) {
        TextObject textObject = new TextObject();
        // The text part takes the description, not the title; the title only appears on the
        // webpage part.
        textObject.text = shareEntity.description;
        return textObject;
    }

    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private static ImageObject getImageObj(ShareEntity shareEntity) {
        ImageObject imageObject = new ImageObject();
        if(shareEntity.bmpCover != null) imageObject.setImageObject(shareEntity.bmpCover);
        else {
            Bitmap bmpCover = BitmapFactory.decodeResource(shareEntity.context.getResources(), R.mipmap.ic_launcher_108);
            imageObject.setImageObject(bmpCover);
        }

        return imageObject;
    }
}
