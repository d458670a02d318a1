/*
 * Asks the server to unbind a box by posting the user's mobile number, the box code and the
 * verification code to unbindBox. setParam must come before start so that the form exists. The
 * reply goes through HttpResultModel, and each outcome is forwarded to the CallBack.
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
 * 解绑盒子，需要手机验证码
 */
public class HttpBoxUnbind extends HttpBase {
    private static final String TAG = "HttpRequest/HttpBoxUnbind";

    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_BOX_CODE = "box_code";
    private static final String KEY_VERIFY_CODE = "phonecode";

    private Map<String, String> paramMap;

    public HttpBoxUnbind(Context context, String ip) {
        super(context, ip);
    }

    /**
     * @param phone      用户手机号
     * @param boxSn      要解除绑定的盒子sn
     * @param verifyCode 用户输入的验证码
     */
    public void setParam(String phone, String boxSn, String verifyCode) {
        // A new map on each call; all three keys are sent together.
        paramMap = new HashMap<>();
        paramMap.put(KEY_MOBILE, phone);
        paramMap.put(KEY_BOX_CODE, boxSn);
        paramMap.put(KEY_VERIFY_CODE, verifyCode);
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
            // With no callback set, the reply is only logged, which also keeps parse's unguarded
            // getCallBack() calls from running without one.
            if (getCallBack() != null) {
                parse(object);
            }
        }
    };

    @Override
    protected String getHttpPath() {
        // The "?" is replaced by the server address in HttpBase.start.
        return "https://?/lrvp/api/public/user/user/unbindBox";
    }

    private void parse(Object object) {
        HttpResultModel httpResultModel = new HttpResultModel(object.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                // Success carries no data; the reply's JSON is not read.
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
