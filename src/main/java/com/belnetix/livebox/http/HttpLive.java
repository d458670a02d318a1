/*
 * Calls the box server's live endpoints to fetch activity info, create a live event or stop one,
 * chosen by the integer given to the constructor (2, 3 or 4). Callers set parameters with one of
 * the setParam overloads, and the getParamMap(), getHttpPath() and getListener() overrides supply
 * the request parts to HttpBase. The listener logs each reply and, only when a callback is set,
 * passes it to parse(). parse() hands the body to HttpResultModel and stores an ActivityEntity for
 * method 2 or the new event ID for method 3 before reporting success.
 */
package com.belnetix.livebox.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.belnetix.livebox.entity.ActivityEntity;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.TypeTransferUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用直播平台的创建直播,查询,结束直播
 *
 */

public class HttpLive extends HttpBase {
    private static final String TAG = "HttpLive";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_BEGIN_TS = "start_time";
    private static final String KEY_END_TS = "end_time";
    private static final String KEY_LIVE_PLATFORM_ID = "box_id";
    private static final String KEY_LIVE_PLATFORM_URL = "site";
    private static final String KEY_SUMMARY = "synopsis";
    private static final String KEY_PUSH_URL = "push_url";

    /**
     * One HashMap shared by both setParam overloads, so keys set by one call stay when the other
     * is called.
     */
    private Map<String, String> paramMap;
    private ActivityEntity activityEntity;
    private String id;

    private int method; //请求类型：2--获取直播信息 3--创建直播 4--结束直播

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            try {
                // The cast expects a JSONObject reply. A JSONException from pretty-printing is
                // only logged, and parsing still goes ahead.
                LogUtils.d(TAG, "response:" + ((JSONObject) response).toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With no callback the reply is logged and dropped; parse() is skipped, so
            // activityEntity and id are not set.
            if (getCallBack() != null) {
                parse(response);
            }
        }
    };

    /**
     * @param context context
     * @param ip      服务器地址
     * @param method  请求类型：2--获取直播信息 3--创建直播 4--结束直播
     */
    public HttpLive(Context context, String ip, int method) {
        super(context, ip);
        this.method = method;
        paramMap = new HashMap<>();
    }

    /**
     * @param id 直播事件ID
     */
    public void setParam(String id) {
        paramMap.put(KEY_ID, id);
    }

    /**
     * 直播事件创建
     *
     * @param eventCreateParam 直播事件内容
     */
    public void setParam(EventCreateParam eventCreateParam) {
        // boxSn, eventName and eventSummary go through TypeTransferUtils.objectToString,
        // livePlatformUrl goes in as is, and the int fields become decimal strings.
        paramMap.put("box_code", TypeTransferUtils.objectToString(eventCreateParam.boxSn));
        paramMap.put(KEY_NAME, TypeTransferUtils.objectToString(eventCreateParam.eventName));
        paramMap.put(KEY_BEGIN_TS, String.valueOf(eventCreateParam.startTime));
        paramMap.put(KEY_END_TS, String.valueOf(eventCreateParam.endTime));
        paramMap.put(KEY_LIVE_PLATFORM_ID, String.valueOf(eventCreateParam.livePlatformId));
        paramMap.put(KEY_LIVE_PLATFORM_URL, eventCreateParam.livePlatformUrl);
        paramMap.put(KEY_SUMMARY, TypeTransferUtils.objectToString(eventCreateParam.eventSummary));
        // Only the push URL is percent-encoded with Uri.encode, so characters such as ':' '/' '?'
        // '&' inside it travel as part of one value.
        paramMap.put(KEY_PUSH_URL, Uri.encode(eventCreateParam.pushUrl));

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
        String url;
        // Any method other than 2, 3 or 4 makes this throw IllegalStateException.
        if (method == 2) { //获取直播点
            url = "https://?/lrvp/api/public/Live/V1/getActivityInfo";
        } else if (method == 4) { //结束直播
            url = "https://?/lrvp/api/public/Live/V1/StopLsLive";
        } else if (method == 3) { //创建直播
            url = "https://?/lrvp/api/public/Live/V1/CreateLsLive";
        } else {
            throw new IllegalStateException("method is error");
        }
        return url;
    }

    private void parse(Object response) {
        HttpResultModel resultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // For method 4, or when data is null, nothing is stored, but success() is still
                // reported.
                if (data != null) {
                    if (method == 2) { //获取直播点
                        activityEntity = new Gson().fromJson(data.toString(), ActivityEntity.class);
                    } else if (method == 3) { //创建直播
                        try {
                            // If data has no id, the exception is only printed, id keeps its
                            // previous value, and success() still fires.
                            id = data.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // These callback calls depend on the listener's null check, which runs before
                // parse() is reached.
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

        resultModel.init();
    }

    public ActivityEntity getActivityEntity() {
        return activityEntity;
    }

    public String getId() {
        return id;
    }

    /**
     * Field holder for the create call. setParam(EventCreateParam) copies its values into the
     * request map under the server's key names.
     */
    public static class EventCreateParam {
        /**
         * 直播盒子的SN号
         */
        public String boxSn;

        /**
         * 直播事件名称
         */
        public String eventName;

        /**
         * 直播事件的起始时间(时间戳)
         */
        public int startTime;

        /**
         * 直播事件的结束时间(时间戳)
         */
        public int endTime;

        /**
         * 直播平台ID
         */
        public int livePlatformId;

        /**
         * 直播平台的地址
         */
        public String livePlatformUrl;

        /**
         * 直播事件的简介
         */
        public String eventSummary;

        /**
         * 推流地址
         */
        public String pushUrl;
    }
}
