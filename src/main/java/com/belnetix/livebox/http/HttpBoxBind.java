/*
 * Asks the server to bind a box by posting its code and, if given, its name to bindBox on the host
 * that HttpBase fills in. setParam must run before start, since the form map is only built there.
 * The reply goes through HttpResultModel, whose listener forwards the outcome to the CallBack's
 * success, error or cookieError.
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
 * 绑定盒子
 */
public class HttpBoxBind extends HttpBase {
    private static final String TAG = "HttpRequest/HttpBoxBind";

    private static final String KEY_BOX_CODE = "box_code";
    private static final String KEY_BOX_NAME = "name";

    private Map<String, String> paramMap;

    public HttpBoxBind(Context context, String ip) {
        super(context, ip);
    }

    /**
     * @param boxSn   盒子sn
     * @param boxName 盒子名称，null 时不发送
     */
    public void setParam(String boxSn, String boxName) {
        // A fresh map on each call, so a name from an earlier call is not sent again.
        paramMap = new HashMap<>();
        paramMap.put(KEY_BOX_CODE, boxSn);
        if (boxName != null) {
            paramMap.put(KEY_BOX_NAME, boxName);
        }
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
            // Without a callback the reply is only logged; this check also lets parse call
            // getCallBack() unguarded.
            if (getCallBack() != null) {
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        // HttpBase.start swaps the single "?" for the server address.
        return "https://?/lrvp/api/public/user/user/bindBox";
    }

    private void parse(Object object) {
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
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
