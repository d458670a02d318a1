/*
 * Sets or reads the start and end time of a live activity, keeping millisecond timestamps locally
 * and exchanging seconds with the server. setParam with two timestamps prepares a set request to
 * setActivityTime, and the one-argument form a get request to getActivityTime. On a successful
 * response, the returned start_time and end_time are converted back to milliseconds for getBeginTs
 * and getEndTs. Then the CallBack is told of success.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLiveTime extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveTime";

    private final String KEY_BEGIN_TS = "start_time";
    private final String KEY_END_TS = "end_time";

    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    private long beginTs;
    private long endTs;

    public HttpLiveTime(Context context, String ip) {
        super(context, ip);
        // The map is created once here and reused by every setParam call. Keys put by an earlier
        // set therefore remain in it for later requests on the same object.
        paramMap = new HashMap<>();
    }

    // timestamps are in milliseconds locally, seconds on the server
    private void setParam(String activityId, long beginTs, long endTs, int method) {
        paramMap.put("id", activityId);
        if (method == 1) {
            // Integer division truncates, so 90500 ms becomes 90 s and the sub-second part is
            // dropped.
            paramMap.put(KEY_BEGIN_TS, String.valueOf(beginTs / 1000));
            paramMap.put(KEY_END_TS, String.valueOf(endTs / 1000));
        }
        this.method = method;
    }

    public void setParam(String activityId) {
        setParam(activityId, 0, 0, 2);
    }

    public void setParam(String activityId, long beginTs, long endTs) {
        setParam(activityId, beginTs, endTs, 1);
    }

    @Override
    protected Map<String, String> getParamMap() {
        return paramMap;
    }

    @Override
    protected Response.Listener<Object> getListener() {
        return listener;
    }

    private Response.Listener<Object> listener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object object) {
            LogUtils.d(TAG,"response:" + object.toString());
            if(getCallBack() != null){
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        String url;
        if (method == 1){
            url = "https://?/lrvp/api/public/Live/V1/setActivityTime";
        } else {
            url = "https://?/lrvp/api/public/Live/V1/getActivityTime";
        }
        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    try {
                        if (json.has(KEY_BEGIN_TS)) {
                            // getInt reads seconds as an int, and the 1000L operand widens the
                            // product to long. 90 becomes 90000 ms with no int overflow for large
                            // second counts.
                            beginTs = json.getInt(KEY_BEGIN_TS) * 1000L;
                        }
                        if (json.has(KEY_END_TS)) {
                            endTs = json.getInt(KEY_END_TS) * 1000L;
                        }
                    } catch (JSONException e) {
                    }
                }
                // Any JSONException is swallowed above, so success is reported with whichever
                // timestamps were read; the others keep their earlier values.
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

    public long getBeginTs() {
        return beginTs;
    }

    public long getEndTs() {
        return endTs;
    }
}
