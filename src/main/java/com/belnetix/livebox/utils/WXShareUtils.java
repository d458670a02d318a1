/*
 * Shares a ShareEntity to WeChat as a webpage message with a title, description and thumbnail,
 * sent to the friend, timeline or favorite scene. If there is no cover bitmap, the launcher icon
 * is decoded from shareEntity.context and stored as thumbnail bytes instead.
 */
package com.belnetix.livebox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.ShareEntity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 微信分享消息帮助类
 */
public class WXShareUtils {
    private static final String TAG = "WXShareUtils";

    // 微信好友
    public static final int TYPE_WX_SCENE_SESSION = 1;
    // 微信朋友圈
    public static final int TYPE_WX_SCENE_TIMELINE = 2;
    // 微信收藏
    public static final int TYPE_WX_SCENE_FAVORITE = 3;

    /**
     * 发送消息
     * @param api WXAPI
     * @param type 分享给谁 (微信好友，朋友圈，微信收藏)
     * @param shareEntity 分享内容(分享地址，封面图等)
     */
    public static void sendMessage(IWXAPI api, int type, ShareEntity shareEntity){
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = shareEntity.targetUrl;

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = shareEntity.title;
        msg.description = shareEntity.description;

        Bitmap thumb;
        // A cover goes through setThumbImage, while the fallback icon is turned into bytes with
        // Utils.bmpToByteArray and set on thumbData directly.
        if(shareEntity.bmpCover != null)
            msg.setThumbImage(shareEntity.bmpCover);
        else{
            thumb = BitmapFactory.decodeResource(shareEntity.context.getResources(), R.mipmap.ic_launcher_108);
            msg.thumbData = Utils.bmpToByteArray(thumb);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond time is used as the transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // 1 maps to session and 2 to timeline. Every other value, including 3 and any out-of-range
        // number, maps to favorite.
        if(type == TYPE_WX_SCENE_SESSION) req.scene = SendMessageToWX.Req.WXSceneSession;
        else if(type == TYPE_WX_SCENE_TIMELINE) req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else req.scene = SendMessageToWX.Req.WXSceneFavorite;

        api.sendReq(req);
    }


}
