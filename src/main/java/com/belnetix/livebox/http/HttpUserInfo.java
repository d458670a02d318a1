/*
 * Fetches or updates the user's profile and keeps the result in one UserInfo object. An instance
 * starts in fetch mode, and any setter switches the shared method flag to update mode. That flag
 * then picks both the endpoint in getHttpPath and the body in getParamMap. A reply goes from the
 * listener through parse to HttpResultModel. On success, parseJson copies the returned fields into
 * userInfo before the callback's success fires, so getUserInfo should be read after that point.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.entity.UserInfoBean;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息
 */
public class HttpUserInfo extends HttpBase {
    private static final String TAG = "HttpRequest/HttpUserInfo";

    /**
     * Form keys for the update request; these are the only two fields ever put into the body.
     */
    private final String KEY_USER_NAME = "nick_name";
    private final String KEY_USER_MOBILE = "cellphone";


    private Map<String, String> paramMap;

    /**
     * Holds the values to send in update mode and, after a fetch, the values the server returned;
     * both roles share this one object.
     */
    private UserInfo userInfo;

    /**
     * 2 selects the fetch endpoint and 1 the update endpoint; nothing in this class sets it back
     * to 2 once a setter has run.
     */
    private int method;

    public HttpUserInfo(Context context, String ip) {
        super(context, ip);
        userInfo = new UserInfo();
        method = 2;
    }

    public void setUserName(String userName){
        userInfo.setUserName(userName);
        method = 1;
    }

    /**
     * 设置用户头像
     */
    public void setUserPhoto(String userPhoto){
        // Stored only on userInfo; getParamMap sends name and mobile, not the photo.
        userInfo.setUserPhotoNet(userPhoto);
        method = 1;
    }

    public void setUserMobile(String userMobile){
        userInfo.setUserMobile(userMobile);
        method = 1;
    }

    @Override
    protected Map<String, String> getParamMap() {
        // In fetch mode the map is left untouched, so this returns null unless an earlier update
        // built one. Fields still null are left out; for example, after only setUserName the body
        // holds just nick_name.
        if(method == 1){
            paramMap = new HashMap<>();
            if(userInfo.getUserName() != null) {
                paramMap.put(KEY_USER_NAME, userInfo.getUserName());
            }
            if(userInfo.getUserMobile() != null) {
                paramMap.put(KEY_USER_MOBILE, userInfo.getUserMobile());
            }
        }

        return paramMap;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        if(method == 1) {
            return "https://?/lrvp/api/public/user/user/setUserInfo";
        }else if(method == 2){
            return "https://?/lrvp/api/public/user/user/getUserInfo";
        }
        return "https://?/lrvp/api/public/user/user/getUserInfo";
    }

    private void parse(Object response){
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                // A success with no data object skips the copy but still reports success.
                if(result != null){
                    parseJson(result);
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

    private void parseJson(JSONObject resultJson){
        Gson gson = new Gson();
        UserInfoBean userInfoBean = gson.fromJson(resultJson.toString(),UserInfoBean.class);
        if(userInfoBean != null){
            userInfo.setUserName(userInfoBean.getNick_name());
            // For example, "150" becomes 150.0f; an absent money value leaves the earlier balance
            // in place.
            if(userInfoBean.getMoney()!= null) {
                userInfo.setAccountBalance(Integer.valueOf(userInfoBean.getMoney()).floatValue());
            }

            String PhotoUrl = "http://%1$s/video/tmp/photo/%2$s";
            // The photo name from the reply fills the second slot after the fixed host; a null
            // photo is formatted as the text "null".
            PhotoUrl = String.format(PhotoUrl,"photo-server.example",userInfoBean.getPhoto());
            userInfo.setUserPhotoNet(PhotoUrl);
            userInfo.setUserMobile(userInfoBean.getCellphone());
            // An absent box_count leaves boxNum untouched.
            if(userInfoBean.getBox_count()!=null){
                userInfo.setBoxNum(Integer.valueOf(userInfoBean.getBox_count()));
            }

            UserInfo.Authentication authentication = new UserInfo.Authentication();
            // Each authentication is stored only when its section is present, so a missing section
            // keeps any earlier value on userInfo.
            if(userInfoBean.getCompany_auth()!=null){
                authentication.id = userInfoBean.getCompany_auth().getLicense();
                authentication.name = userInfoBean.getCompany_auth().getName();
                authentication.imagePath = userInfoBean.getCompany_auth().getImg();
                authentication.authResult = new Integer(userInfoBean.getCompany_auth().getStatus());
                userInfo.setCorporateAuthentication(authentication);
            }

            UserInfo.Authentication authentication2 = new UserInfo.Authentication();
            if(userInfoBean.getPerson_auth()!=null){
                authentication2.id = userInfoBean.getPerson_auth().getId_card();
                authentication2.name = userInfoBean.getPerson_auth().getReal_name();
                authentication2.imagePath = userInfoBean.getPerson_auth().getImg();
                authentication2.authResult = new Integer(userInfoBean.getPerson_auth().getStatus());
                userInfo.setPersonalAuthentication(authentication2);
            }
        }

    }

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:"+response.toString());
            // With no callback set, the reply is only logged and userInfo is not updated.
            if(getCallBack() != null) {
                parse(response);
            }
        }
    };

    /**
     * Returns the same object that parseJson writes into, not a copy.
     */
    public UserInfo getUserInfo(){
        return  userInfo;
    }

}
