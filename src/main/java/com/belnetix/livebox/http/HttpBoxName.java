/*
 * Sets or reads a box's name through one class: the setParam overload that is called picks the
 * endpoint and the form, and getHttpPath reads that choice when start runs. A name read from the
 * reply is kept for getName before success fires. The reply goes through HttpResultModel, and each
 * outcome is forwarded to the CallBack.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置/获取盒子名称
 */
public class HttpBoxName extends HttpBase {
    private static final String TAG = "HttpRequest/HttpBoxName";

    private static final String KEY_BOX_CODE = "box_code";
    /**
     * The name uses the key "name" both when sent and when read back.
     */
    private static final String KEY_NAME = "name";

    /**
     * Rebuilt by each setParam; null until one has run.
     */
    private Map<String, String> paramMap;
    // 1: set, 2: get
    private int method;
    private String name;

    public HttpBoxName(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置名称
     */
    public void setParam(String sn, String name) {
        // Example: setParam(sn, "Hall") sends box_code and name to setBoxName.
        method = 1;
        paramMap = new HashMap<>();
        paramMap.put(KEY_BOX_CODE, sn);
        paramMap.put(KEY_NAME, name);
    }

    /**
     * 获取名称
     */
    public void setParam(String sn) {
        // Replaces the map, so a name from an earlier set call is not sent with this read.
        method = 2;
        paramMap = new HashMap<>();
        paramMap.put(KEY_BOX_CODE, sn);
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
            LogUtils.d(TAG, "response:" + object.toString());
            // The unguarded getCallBack() calls in parse rely on this check.
            if (getCallBack() != null) {
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        // Any value but 1, including 0 before any setParam, gives the getBoxName path.
        if (method == 1) {
            return "https://?/lrvp/api/public/user/user/setBoxName";
        }
        return "https://?/lrvp/api/public/user/user/getBoxName";
    }

    private void parse(Object object) {
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // A reply without data.name (or with null) keeps the previous name.
                if (json != null && !json.isNull(KEY_NAME)) {
                    // Set after either kind of call when the reply carries data.name, and before
                    // success() so the callback sees the new value.
                    name = json.optString(KEY_NAME);
                }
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

    /**
     * Null until a reply containing data.name has been parsed.
     */
    public String getName() {
        return name;
    }
}
