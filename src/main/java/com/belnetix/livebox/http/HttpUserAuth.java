/*
 * Uploads an identity-verification photo together with a name and an identification number, as
 * either a personal or an enterprise verification. setAuthInfo records the type, sets the single
 * file and builds the parameters. getHttpPath later reads that type to pick the endpoint, so
 * setAuthInfo must run before start.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.belnetix.livebox.entity.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户认证照片上传
 */
public class HttpUserAuth extends HttpUploadBase {

    private static final String TAG = "HttpRequest/HttpUserPhotoSet";
    private final String KEY_REAL_NAME = "real_name";
    private final String KEY_ID_CARD = "id_card";

    private final String KEY_NAME = "name";
    private final String KEY_LICENSE = "license";

    private int type;

    public HttpUserAuth(Context context, String ip, CallBack callBack) {
        super(context, ip, callBack);
    }

    @Deprecated
    public void setAuthInfo(String imagePath, String name, String id, int type) {
        this.type = type;
        setUploadFilePath(imagePath);
        Map<String, String> paramMap = new HashMap<>();
        // A personal type sends real_name and id_card; every other type is treated as enterprise
        // and sends name and license.
        if(type == UserInfo.Authentication.TYPE_PERSONAL){
            paramMap.put(KEY_REAL_NAME, name);
            paramMap.put(KEY_ID_CARD, id);
        } else {
            paramMap.put(KEY_NAME, name);
            paramMap.put(KEY_LICENSE, id);
        }

        setParam(paramMap);
    }

    public void setAuthInfo(UserInfo.Authentication info) {
        this.type = info.type;
        setUploadFilePath(info.imagePath);
        Map<String, String> paramMap = new HashMap<>();
        if(type == UserInfo.Authentication.TYPE_PERSONAL){
            paramMap.put(KEY_REAL_NAME, info.name);
            paramMap.put(KEY_ID_CARD, info.id);
        } else {
            paramMap.put(KEY_NAME, info.name);
            paramMap.put(KEY_LICENSE, info.id);
        }
        setParam(paramMap);
    }

    @Override
    protected String getHttpPath() {
        // Before setAuthInfo runs, type is 0, so the endpoint chosen then depends on whether
        // TYPE_PERSONAL equals 0.
        if(type == UserInfo.Authentication.TYPE_PERSONAL){
            return "https://?/lrvp/api/public/user/user/personalAuth";
        }
        return "https://?/lrvp/api/public/user/user/enterpriseAuth";
    }

}
