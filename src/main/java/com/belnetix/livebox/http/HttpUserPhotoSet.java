/*
 * Uploads a new profile picture through HttpUploadBase, posting one file to the same update
 * endpoint that HttpUserInfo uses in update mode.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改用户头像
 */
public class HttpUserPhotoSet extends HttpUploadBase {
        private static final String TAG = "HttpRequest/HttpUserPhotoSet";


        public HttpUserPhotoSet(Context mContext, String mIp, CallBack mCallBack) {
            super(mContext, mIp, mCallBack);
        }

        /**
         * Wraps the single path in a one-item list, the form that setUploadFilePath takes.
         */
        public void setUserPhoto(String path){
            List<String> imagePathList = new ArrayList<>();
            imagePathList.add(path);
            setUploadFilePath(imagePathList);
        }


    @Override
        protected String getHttpPath() {
            return "https://?/lrvp/api/public/user/user/setUserInfo";
        }

}
