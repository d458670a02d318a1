/*
 * Creates a live activity through a signed POST made by the base class. Callers fill the activity
 * fields with one of the setParam overloads and then call start(). getParam() merges those fields
 * into the base parameters, so they are signed and sent together. The listener stores the returned
 * activity ID, which getActivityId() returns after the callback reports success. A second setParam
 * call overwrites earlier values key by key, because all fields live in one map kept for the life
 * of the object.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belnetix.livebox.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLeCloudEventCreate extends HttpLeCloudBase {
    private final String TAG = HttpLeCloudEventCreate.class.getSimpleName();
    private final String KEY_ACTIVITY_NAME = "activityName";
    private final String KEY_START_TIME = "startTime";
    private final String KEY_END_TIME = "endTime";
    private final String KEY_LIVE_NUM = "liveNum";
    private final String KEY_CODE_RATE_TYPES = "codeRateTypes";
    private final String KEY_NEED_RECORD = "needRecord";
    private final String KEY_NEED_TIME_SHIFT = "needTimeShift";
    private final String KEY_NEED_FULL_VIEW = "needFullView";
    private final String KEY_ACTIVITY_CATEGORY = "activityCategory";
    private final String KEY_PLAY_MODE = "playMode";


    /**
     * Holds the activity fields until start(). If setParam never ran, the map is empty and only
     * the base parameters are sent.
     */
    private Map<String, String> paramMap;
    private String activityId;

    public HttpLeCloudEventCreate(Context context, int userId, String secretKey) {
        super(context, Request.Method.POST, userId, secretKey);
        paramMap = new TreeMap<>();
    }

    /**
     * @param activityName     活动名称
     * @param startTime        活动的开始时间，格式为：yyyyMMddHHmmss
     * @param endTime          活动的结束时间，格式为：yyyyMMddHHmmss
     * @param liveNum          生成流名称的数量
     * @param codeRateTypes    码率编号通过逗号拼接的值
     * @param needRecord       1 表示需要录制，0 表示不需要录制
     * @param needTimeShift    1 表示需要时移，0 表示不需要时移
     * @param needFullView     1 表示需要全景直播，0 表示不需要
     * @param activityCategory 活动分类
     * @param playMode         播放模式
     */
    public void setParam(String activityName,
                         String startTime,
                         String endTime,
                         int liveNum,
                         String codeRateTypes,
                         int needRecord,
                         int needTimeShift,
                         int needFullView,
                         String activityCategory,
                         int playMode) {
        paramMap.put(KEY_ACTIVITY_NAME, activityName);
        paramMap.put(KEY_START_TIME, startTime);
        paramMap.put(KEY_END_TIME, endTime);
        // liveNum and the int flags become decimal strings, for example needRecord 1 becomes "1",
        // because every request parameter is a string.
        paramMap.put(KEY_LIVE_NUM, String.valueOf(liveNum));
        paramMap.put(KEY_CODE_RATE_TYPES, codeRateTypes);
        paramMap.put(KEY_NEED_RECORD, String.valueOf(needRecord));
        paramMap.put(KEY_NEED_TIME_SHIFT, String.valueOf(needTimeShift));
        paramMap.put(KEY_NEED_FULL_VIEW, String.valueOf(needFullView));
        paramMap.put(KEY_ACTIVITY_CATEGORY, activityCategory);
        paramMap.put(KEY_PLAY_MODE, String.valueOf(playMode));
    }

    /**
     * 以当前时间为开始时间，七天后为结束时间创建活动
     */
    public void setParam(String activityName) {
        long startTimeLong = System.currentTimeMillis();
        // 60*60*1000*24*7 = 604,800,000 ms. The product is computed in int, where it fits, and is
        // then added to the long start time.
        long endTimeLong = startTimeLong + 60 * 60 * 1000 * 24 * 7;

        // Both times are formatted in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String startTime = format.format(new Date(startTimeLong));
        String endTime = format.format(new Date(endTimeLong));
        // Fixed values for the remaining fields: one stream name, rate types "99", recording 1,
        // time shift 0, full view 0, category "999" and play mode 0.
        setParam(activityName, startTime, endTime, 1, "99", 1, 0, 0, "999", 0);
    }

    public String getActivityId() {
        return activityId;
    }

    @Override
    protected String getMethod() {
        return "lecloud.cloudlive.activity.create";
    }

    @Override
    protected String getVer() {
        return "3.1";
    }

    @Override
    protected Response.Listener getListener() {
        return new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.toString());
                    // toString(4) only pretty-prints for the log. It can throw too, and that also
                    // lands in the catch below.
                    LogUtils.d(TAG, jsonObject.toString(4));
                    // If the key is missing, activityId keeps its previous value (null at first).
                    // success() is still called, so callers must check getActivityId() for null;
                    // a body that fails to parse is reported as an error.
                    if (jsonObject.has(KEY_ACTIVITY_ID)) {
                        activityId = jsonObject.getString(KEY_ACTIVITY_ID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getCallBack() != null) {
                        getCallBack().error(e.getMessage());
                    }
                    return;
                }

                if (getCallBack() != null) {
                    getCallBack().success();
                }
            }
        };
    }

    @Override
    protected Map<String, String> getParam() {
        // super.getParam() supplies method, ver, userid and timestamp, and putAll adds the
        // activity fields to the same sorted map, so the base signs them all.
        Map<String, String> tmpMap = super.getParam();
        tmpMap.putAll(paramMap);
        return tmpMap;
    }
}
