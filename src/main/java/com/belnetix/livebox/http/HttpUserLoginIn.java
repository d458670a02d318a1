/*
 * Logs a user in. setParam fills the form with the username and hashed password, and the listener
 * decodes the JSON reply, keeping the account id, username and optional cookie for the getters.
 * Outcomes reach the caller through getCallBack, so the getters hold values only after success has
 * been called. The error listener returned here tells the callback about a failure before the base
 * class's own handling runs.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class HttpUserLoginIn extends HttpBase {

    private static final String TAG = "HttpRequest/HttpUserLoginIn";

    private String id;
    private String userName;
    private String cookie;

    private Map<String, String> paramMap;

    public HttpUserLoginIn(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置参数
     * @param loginIn 登录字符串
     * @param passwd 密码，字符串
     */
    public void setParam(String loginIn, String passwd){
        // A new map on each call, so values from an earlier setParam never carry over.
        paramMap = new HashMap<>();
        paramMap.put("username", loginIn);

        // The form carries the StringUtils.md5 result, never passwd itself.
        String passwdMd5 = StringUtils.md5(passwd);
        paramMap.put("password", passwdMd5);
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
    protected Response.ErrorListener getErrorListener() {
        final Response.ErrorListener errorListener = super.getErrorListener();
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The callback hears of the failure first, with an empty description, and then the
                // base handler runs.
                getCallBack().error("");
                errorListener.onErrorResponse(volleyError);
            }
        };
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/user/user/Login";
    }


    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // 响应中含有会话 Cookie，不记录内容
            LogUtils.d(TAG, "response received");
            if(getCallBack() != null) {
                try {
                    JSONObject resposeObject = new JSONObject(response.toString());
                    // des is read before the branch, so a reply without it ends as a parse error
                    // even when ret is 1.
                    int ret = resposeObject.getInt("ret");
                    String des = resposeObject.getString("des");
                    // ret 1 means success; any other value passes the server's des to error.
                    if(ret == 1){
                        JSONObject dataObject = resposeObject.getJSONObject("data");
                        id = dataObject.getString("id");
                        userName = dataObject.getString("username");
                        // The cookie is optional; when it is absent the field keeps its earlier
                        // value, which is null on a fresh instance.
                        if(resposeObject.has("Cookie")) {
                            if(resposeObject.getString("Cookie") != null){
                                cookie = resposeObject.getString("Cookie");
                            }
                        }
                        getCallBack().success();
                    }else {
                        getCallBack().error(des);
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    String des = getContext().getResources().getString(R.string.parse_error);
                    getCallBack().error(des);
                }

            }
        }
    };

    public String getId(){
        return id;
    }
    public String getUserName(){
        return userName;
    }

    public String getCookie(){
        return cookie;
    }
}
