package com.belnetix.livebox.http;

import android.content.Context;

import java.util.List;

public class HttpLiveFeatureSet extends HttpUploadBase{
    private static final String TAG = "HttpRequest/HttpLiveFeatureSet";

    private int type;

    public HttpLiveFeatureSet(Context mContext, String mIp, String activityId, CallBack mCallBack) {
        super(mContext, mIp, activityId, mCallBack);
    }

    /**
     * Call before the upload starts. The type stored here chooses the endpoint that getHttpPath
     * returns.
     */
    public void setParam(List<String> mParamList, int type) {
        this.type = type;
        setUploadFilePath(mParamList);
    }

    @Override
    protected String getHttpPath() {
        // Only types 1 to 4 map to an endpoint. Any other value, including the default 0, returns
        // null.
        String parseRule = null;
        if (type == 1) {
            parseRule = "https://?/lrvp/api/public/live/live/uploadLightImg";
        } else if (type == 3) {
            parseRule = "https://?/lrvp/api/public/live/live/uploadAdImg";
        } else if (type == 2) {
            parseRule = "https://?/lrvp/api/public/Live/V1/uploadLeadImg";
        } else if (type == 4) {
            parseRule = "https://?/lrvp/api/public/Live/V1/uploadCoverPhotoImg";
        }
        return parseRule;
    }
}
