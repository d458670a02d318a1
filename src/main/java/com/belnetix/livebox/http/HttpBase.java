/*
 * Posts a form request to a server whose address comes from the IniUtils config or, failing that,
 * the constructor's ip. A subclass supplies the path, parameters and success listener. start()
 * builds the URL, wraps these with the error listener in a JsonObjectPostRequest, and adds it to
 * VolleyUtil's shared queue. Errors become a message that goes to the CallBack.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.utils.IniUtils;
import com.belnetix.livebox.utils.JsonObjectPostRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.VolleyErrorUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.util.Map;

/**
 * Http请求基类
 * A subclass gives the path with a "?" where the host goes, the form parameters and the reply
 * listener. start() posts the form to the LiveBox cloud.
 */
public abstract class HttpBase {

    private static final String TAG = "HttpRequest";

    private Context mContext;
    private String mIp;
    private CallBack mCallBack;

    /**
     * The config is read on each construction; ip is used only when the configured address is null
     * or empty.
     */
    public HttpBase(Context context, String ip) {
        mContext = context;

        //获得地址
        String ipAddress = new IniUtils().getServerAddress();
        if (ipAddress != null && !ipAddress.isEmpty()) {
            mIp = ipAddress;
        } else {
            mIp = ip;
        }
    }

    /**
     * 开始请求
     * The error listener is fetched here, once per start.
     */
    public void start() {
        String path = getHttpPath();
        // No path means nothing is sent and no callback fires.
        if (path == null || path.isEmpty()) {
            return;
        }
        String url = path.replaceFirst("\\?", mIp);
        LogUtils.d(TAG, "url:" + url);

        JsonObjectPostRequest request = new JsonObjectPostRequest(url, getListener(),
                getErrorListener(), getParamMap());
        // VolleyUtil.initialize must have run first, or the queue is null.
        VolleyUtil.getRequestQueue().add(request);
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public CallBack getCallBack() {
        return mCallBack;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * 请求地址，"?" 处填入服务器地址
     */
    protected abstract String getHttpPath();

    protected abstract Response.Listener getListener();

    /**
     * 请求参数，默认没有参数
     */
    protected Map<String, String> getParamMap() {
        return null;
    }

    protected Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.e(TAG, volleyError.toString());
                String error = VolleyErrorUtils.getMessage(volleyError, mContext);
                // The callback is read when the error arrives, so a setCallBack made after start()
                // but before the reply still receives it.
                if (getCallBack() != null) {
                    getCallBack().error(error);
                }
            }
        };
    }

    /**
     * 回复返回
     */
    public interface CallBack {

        void success();

        void error(String result);

        void cookieError();
    }
}
