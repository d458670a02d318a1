/*
 * Uploads a list of image files for a live activity to one of four endpoints chosen by a numeric
 * type. setParam stores the type and the file list together before the upload runs.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import java.util.List;

public class HttpLiveFeatureSet extends HttpUploadBase{
    private static final String TAG = "HttpRequest/HttpLiveFeatureSet";

    private int type;

    public HttpLiveFeatureSet(Context context, String ip, String activityId, CallBack callBack) {
        super(context, ip, activityId, callBack);
    }

    public void setParam(List<String> pathList, int type) {
        this.type = type;
        setUploadFilePath(pathList);
    }

    @Override
    protected String getHttpPath() {
        // Type 1 selects the light image endpoint, 2 the lead image, 3 the ad image and 4 the
        // cover photo. Any other value, including 0 when setParam was never called, leaves url
        // null.
        String url = null;
        if (type == 1) {
            url = "https://?/lrvp/api/public/live/live/uploadLightImg";
        } else if (type == 3) {
            url = "https://?/lrvp/api/public/live/live/uploadAdImg";
        } else if (type == 2) {
            url = "https://?/lrvp/api/public/Live/V1/uploadLeadImg";
        } else if (type == 4) {
            url = "https://?/lrvp/api/public/Live/V1/uploadCoverPhotoImg";
        }
        return url;
    }
}
