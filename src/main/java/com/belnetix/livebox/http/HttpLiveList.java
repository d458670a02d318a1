/*
 * Fetches the list of live activities for one box, identified by the sn given at construction and
 * sent as box_code. The listener logs the response as indented JSON. If a CallBack is set, it then
 * runs the response through HttpResultModel, whose successful result is mapped with Gson into the
 * ActivityListEntity that getActivityListEntity returns.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.entity.ActivityListEntity;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpLiveList extends HttpBase {
    private static final String TAG = "HttpLive";

    private String sn;
    private ActivityListEntity activityListEntity;

    public HttpLiveList(Context context, String ip, String sn) {
        super(context, ip);
        this.sn = sn;
    }

    @Override
    protected Response.Listener<Object> getListener() {
        return listener;
    }

    private Response.Listener<Object> listener = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object object) {
            try {
                // The cast expects the response object to be a JSONObject; toString(4) indents by
                // four spaces and affects only the log output.
                LogUtils.d(TAG,"response:" + ((JSONObject) object).toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(getCallBack() != null){
                HttpResultModel httpResultModel = new HttpResultModel(object.toString(), onResultListener);
                httpResultModel.init();
            }
        }
    };

    private HttpResultModel.OnResultListener onResultListener = new HttpResultModel.OnResultListener(){
        @Override
        public void onSuccess(JSONObject json) {
            // With a null result, the entity is not replaced and success is not called, so the
            // CallBack gets no notification for that response.
            if(json != null) {
                activityListEntity = new Gson().fromJson(json.toString(), ActivityListEntity.class);
                getCallBack().success();
            }
        }

        @Override
        public void onFail(String des) {
            getCallBack().error(des);
        }

        @Override
        public void onCookieError() {
            getCallBack().cookieError();
        }
    };

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/Live/V1/getEventsList";
    }

    @Override
    protected Map<String, String> getParamMap() {
        // A new map is built on each call from sn, so every request carries the box code passed to
        // the constructor.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("box_code", sn);
        return paramMap;
    }

    public ActivityListEntity getActivityListEntity() {
        return activityListEntity;
    }
}
