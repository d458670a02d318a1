/*
 * Resets the login password using a mobile number, a new password and a verification code. It
 * builds the same three-field form as registration, with the password passed through
 * StringUtils.md5, and sends it to the password-update endpoint. The reply goes through
 * HttpResultModel, and only the outcome reaches the callback.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 重置登录密码
 */
public class HttpUserResetLoginPasswd extends HttpBase {
    private static final String TAG = "HttpRequest/HttpUserResetLoginPasswd";

    /**
     * This key matches the one used for registration and for reading the sent code.
     */
    private static final String KEY_VERIFY_CODE = "phonecode";

    private Map<String, String> paramMap;

    public HttpUserResetLoginPasswd(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置参数
     * @param mobile 手机号
     * @param passwd 密码，字符串
     * @param verifyCode 验证码，字符串
     */
    public void setParam(String mobile, String passwd, String verifyCode){
        // A fresh map on each call; until setParam runs, getParamMap returns null, and only the
        // hash of the password goes into it.
        paramMap = new HashMap<>();
        paramMap.put("mobile", mobile);

        String passwdMd5 = StringUtils.md5(passwd);
        paramMap.put("password", passwdMd5);

        paramMap.put(KEY_VERIFY_CODE, verifyCode);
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
        return "https://?/lrvp/api/public/user/user/UpdatePassword";
    }


    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:"+response.toString());
            // Replies that arrive with no callback set are logged and dropped.
            if(getCallBack() != null) {
                parse(response);
            }
        }
    };

    private void parse(Object response){
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // The data object of a successful reply is not read; only success is signalled.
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
