/*
 * Deletes named images of one type from a live activity on the box server. setParam records the
 * activity ID, the image type and a comma-joined list of names. getHttpPath() picks the delete
 * endpoint for that type. The listener hands the reply to HttpResultModel, whose callbacks map to
 * success(), error() or cookieError().
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 直播特色的删除
 *
 */
public class HttpLiveFeatureDel extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveFeatureDel";
    private Map<String, String> paramMap;
    private final String KEY_NAME = "name";
    private final static int IMG_TYPE_LIGHT = 1; //轻直播
    private final static int IMG_TYPE_HOST = 2; //主持人图片
    private final static int IMG_TYPE_AD_VIEW = 3; //广告图
    private final static int IMG_TYPE_COVER = 4; //封面图

    /**
     * Image type from setParam, compared with the IMG_TYPE_ constants in getHttpPath() to pick the
     * endpoint.
     */
    private int type;

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:" + response.toString());

            // Replies are parsed only when a callback is set; otherwise they are just logged.
            if (getCallBack() != null) {
                parse(response);
            }
        }
    };


    public HttpLiveFeatureDel(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置参数值
     *
     * @param activityId 直播活动ID
     * @param type       待删除图片类型
     * @param nameList   待删除图片的名称列表
     */
    public void setParam(String activityId, int type, List<String> nameList) {
        // Each call creates a new map, so it replaces the previous parameters. Before the first
        // call, getParamMap() returns null.
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        String name = "";
        // Every name is followed by a comma, including the last: ["a.jpg", "b.jpg"] gives
        // "a.jpg,b.jpg,", and an empty list gives "".
        for (int i = 0; i < nameList.size(); i++) {
            name += nameList.get(i) + ",";
        }
        paramMap.put(KEY_NAME, name);
        this.type = type;
    }

    @Override
    protected Map<String, String> getParamMap() {
        return paramMap;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        // A type outside 1–4 matches no branch and leaves url null.
        String url = null;
        if (type == IMG_TYPE_LIGHT) { //轻直播图片
            url = "https://?/lrvp/api/public/live/live/deleteLightImg";
        } else if (type == IMG_TYPE_AD_VIEW) { //广告图片
            url = "https://?/lrvp/api/public/live/live/deleteAdImg";
        } else if (type == IMG_TYPE_HOST) { //主持人图片
            url = "https://?/lrvp/api/public/Live/V1/deleteLeadImg";
        } else if (type == IMG_TYPE_COVER) { //封面图
            url = "https://?/lrvp/api/public/Live/V1/deleteCoverPhotoImg";
        }
        return url;
    }

    private void parse(Object response) {
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                getCallBack().success();
            }

            @Override
            public void onFail(String des) {
                getCallBack().error(des);
            }

            @Override
            public void onCookieError() {
                getCallBack().cookieError();
            }
        });

        httpResultModel.init();
    }
}
