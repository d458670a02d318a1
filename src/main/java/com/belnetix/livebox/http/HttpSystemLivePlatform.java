/*
 * Fetches the live-platform status and keeps it as a LivePlatformEntity for later reading. The
 * listener pretty-prints the reply to the log and then, if a callback is set, hands it to parse.
 * On a successful result, parse builds the entity with Gson before success() fires, so
 * getLivePlatformEntity should be read within or after that callback.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.entity.LivePlatformEntity;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播平台状态
 */
public class HttpSystemLivePlatform extends HttpBase {

    private static final String TAG = "HttpRequest/HttpSystemLivePlatform";

    private LivePlatformEntity mLivePlatformEntity;

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            try {
                // The indent of 4 only shapes the log text; a JSONException here is printed and
                // parse still runs.
                LogUtils.d(TAG, "response:" + ((JSONObject) response).toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (getCallBack() != null) {
                parse(response);
            }
        }
    };

    public HttpSystemLivePlatform(Context context, String ip) {
        super(context, ip);
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/NewBox/V1/index";
    }

    private void parse(Object response) {
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // When the success result carries no data, the entity is left as it was (null on
                // first use) and success is still reported.
                if (data != null) {
                    mLivePlatformEntity = new Gson().fromJson(data.toString(), LivePlatformEntity.class);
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

    public LivePlatformEntity getLivePlatformEntity() {
        return mLivePlatformEntity;
    }
}
