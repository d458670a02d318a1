/*
 * Sets or reads a live activity's notice type, an integer the server keeps under type. setParam
 * with a type prepares a set request against setNoticeType, and the one-argument form prepares a
 * get request against getNoticeType. A response with a registered CallBack is handed to
 * HttpResultModel. On success the returned type is parsed into an int for getType, and each
 * outcome is forwarded to the CallBack.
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

public class HttpLiveOpenCloseNotification extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveOpenCloseNotification";

    private final String KEY_TYPE = "type";

    private Map<String,String> paramMap;
    // 1: set, 2: get
    private int method;
    /**
     * Stays 0 until a response carries type, so a 0 here also covers the case where nothing has
     * been read yet.
     */
    private int type;

    public HttpLiveOpenCloseNotification(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Only 0 and 1 are sent as type. Any other value, such as the -1 passed by the get overload,
     * leaves the key out so only the id is posted.
     */
    private void setParam(String activityId, int type, int method) {
        this.method = method;
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        if (type == 0 || type == 1) {
            paramMap.put(KEY_TYPE, String.valueOf(type));
        }
    }

    public void setParam(String activityId, int type) {
        setParam(activityId, type, 1);
    }

    public void setParam(String activityId) {
        setParam(activityId, -1, 2);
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
            url = "https://?/lrvp/api/public/live/live/setNoticeType";
        } else {
            url = "https://?/lrvp/api/public/live/live/getNoticeType";
        }
        return url;
    }

    private void parse(Object object){
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                if(json != null) {
                    if (json.has(KEY_TYPE)) {
                        try {
                            type = Integer.valueOf(json.getString(KEY_TYPE));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Called even when type was absent or failed to parse, leaving the previous value
                // in place for getType.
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

    public int getType() {
        return type;
    }
}
