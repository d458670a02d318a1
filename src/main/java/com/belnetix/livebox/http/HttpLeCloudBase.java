/*
 * Base for signed calls to a cloud live-streaming API made over Volley. start() asks getParam()
 * for a sorted parameter map, with subclass keys added on top of method, ver, userid and
 * timestamp. It then computes an MD5 signature over that map with the secret key, adds the
 * signature as sign, and queues a GET or POST request to one fixed endpoint. Replies go to the
 * subclass's getListener(), and failures go to getErrorListener(), which reports through the
 * CallBack given to setCallBack(). Subclass parameters must be set before start(), because the map
 * is built and signed only there.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.VolleyErrorUtils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.belnetix.livebox.utils.encrypt.Md5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 1,新建活动, lecloud.cloudlive.activity.create
 * 2,直播安全配置, lecloud.cloudlive.activity.sercurity.config
 * 3,获取活动推流地址, lecloud.cloudlive.activity.getPushUrl
 * 4,获取播放页面地址, lecloud.cloudlive.activity.playerpage.getUrl
 */
public abstract class HttpLeCloudBase {
    private final String TAG = HttpLeCloudBase.class.getSimpleName();
    private final String KEY_METHOD = "method";
    private final String KEY_VER = "ver";
    private final String KEY_USER_ID = "userid";
    private final String KEY_SIGN = "sign";
    private final String KEY_TIMESTAMP = "timestamp";
    private Context context;
    private int userId;
    /**
     * Volley method code chosen at construction; start() branches on it to decide where the signed
     * parameters go.
     */
    private int method;
    private String secretKey;
    private HttpBase.CallBack mCallBack;
    /**
     * Shared key for the subclasses that send an activity ID or read one back.
     */
    protected final String KEY_ACTIVITY_ID = "activityId";

    public HttpLeCloudBase(Context context, int method, int userId, String secretKey) {
        this.method = method;
        this.context = context;
        this.userId = userId;
        this.secretKey = secretKey;
    }

    public HttpLeCloudBase(Context context, int userId, String secretKey) {
        this(context, Request.Method.GET, userId, secretKey);
    }

    public void start() {
        // getParam() returns a TreeMap, so keys come out in sorted order both for signing and for
        // building the URL.
        Map<String, String> paramMap = getParam();
        // Signing reads every other entry, so all parameters must already be in the map; sign is
        // put in only after its value is known.
        String sign = digest(paramMap, secretKey);
        paramMap.put(KEY_SIGN, sign);

        LogUtils.d(TAG, "param:" + paramMap);

        // A GET carries the signed parameters in the query string.
        // Only GET and POST are handled; any other method value sends nothing and fires no
        // callback.
        if (method == Request.Method.GET) {
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(method,
                    digestUrl(paramMap), getListener(), getErrorListener());
            VolleyUtil.getRequestQueue().add(request);
        } else if (method == Request.Method.POST) {
            String url = "http://api.open.letvcloud.com/live/execute";
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(method,
                    url, getListener(), getErrorListener());
            // For POST the same signed map, sign included, goes to the request through setParam
            // instead of being appended to the URL.
            request.setParam(paramMap);
            VolleyUtil.getRequestQueue().add(request);
        }
    }

    private String digestUrl(Map<String, String> param) {
        String url = "http://api.open.letvcloud.com/live/execute";
        Set<String> keys = param.keySet();
        // With the TreeMap from getParam() this walks keys alphabetically, giving for example
        // ?activityId=…&method=…&sign=…&timestamp=…&userid=…&ver=…, with '?' before the first pair
        // and '&' before each later one.
        for (String key : keys) {
            if (!url.contains("?")) {
                url += "?";
            } else {
                url += "&";
            }
            url += key + "=" + param.get(key);
        }
        LogUtils.d(TAG, "digestUrl:" + url);
        return url;
    }


    /**
     * 将参数按名称排序后依次拼接参数名和参数值（跳过 sign），末尾加上密钥，返回其 MD5 值
     */
    private String digest(Map<String, String> param, String secretKey) {
        StringBuilder result = new StringBuilder();
        List<String> keys = new ArrayList<String>(param.keySet());
        // Sorting uses String's natural order. For method=m, timestamp=5, userid=7 and ver=3.1,
        // the hashed input is methodmtimestamp5userid7ver3.1 followed by the secret key.
        Collections.sort(keys);
        for (String key : keys) {
            if (!KEY_SIGN.equalsIgnoreCase(key)) {
                result.append(key).append(param.get(key));
            }
        }
        result.append(secretKey);
        return Md5Utils.md5(result.toString(), false);
    }

    public void setCallBack(HttpBase.CallBack callBack) {
        this.mCallBack = callBack;
    }

    public HttpBase.CallBack getCallBack() {
        return mCallBack;
    }

    protected abstract Response.Listener getListener();

    /**
     * Subclasses get this default: the Volley error is logged, turned into a message with the
     * context, and passed to error() if a callback is set.
     */
    protected Response.ErrorListener getErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.e(TAG, volleyError.toString());
                String error = VolleyErrorUtils.getMessage(volleyError, context);
                if (getCallBack() != null) {
                    getCallBack().error(error);
                }
            }
        };
    }

    protected Map<String, String> getParam() {
        Map<String, String> paramMap = new TreeMap<>();
        if (getMethod() != null) {
            paramMap.put(KEY_METHOD, getMethod());
        }
        if (getVer() != null) {
            paramMap.put(KEY_VER, getVer());
        }
        // A userId of 0 leaves userid out of both the request and the signature.
        if (userId != 0) {
            paramMap.put(KEY_USER_ID, String.valueOf(userId));
        }
        // Milliseconds since the epoch, taken fresh on each call, so every start() signs a
        // different input.
        paramMap.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        return paramMap;
    }

    protected abstract String getMethod();

    protected abstract String getVer();
}
