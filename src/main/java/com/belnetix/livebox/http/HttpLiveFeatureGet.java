/*
 * Lists the image names of one type for a live activity on the box server. setParam sets the
 * activity ID and type, and getHttpPath() picks the matching query endpoint. The listener parses
 * the reply itself: ret 1 adds the names from data to nameList and reports success(), and any
 * other ret reports des through error(). getPicture() returns that list.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.R;
import com.belnetix.livebox.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询直播特色资源的图片
 *
 */
public class HttpLiveFeatureGet extends HttpBase {
    private static final String TAG = "HttpRequest/HttpLiveFeatureGet";
    private Map<String, String> paramMap;
    /**
     * Created once and never cleared, so each successful reply appends to the names earlier
     * replies added.
     */
    private List<String> nameList = new ArrayList<>();
    private final static int IMG_TYPE_LIGHT = 1; //轻直播
    private final static int IMG_TYPE_HOST = 2; //主持人图片
    private final static int IMG_TYPE_AD_VIEW = 3; //广告图
    private final static int IMG_TYPE_COVER = 4; //封面图

    private int type;

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:" + response.toString());

            if (getCallBack() != null) {
                try {
                    JSONObject result = new JSONObject(response.toString());
                    // ret and des are both read before branching. A reply missing either throws
                    // JSONException and is reported with the parse_error string, even when ret is
                    // 1.
                    int ret = result.getInt("ret");
                    String des = result.getString("des");
                    if (ret == 1) {
                        if (type == IMG_TYPE_COVER) { //封面图只用处理一张图片
                            // Cover replies carry one name as a string in data. Other types carry
                            // an array of names, and getJSONArray throws into the parse-error
                            // branch if data is not an array.
                            String data = result.getString("data");
                            nameList.add(data);
                        } else { //图片有多张
                            JSONArray data = result.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                nameList.add(data.getString(i));
                            }
                        }
                        getCallBack().success();
                    } else {
                        getCallBack().error(des);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The error text comes from the app's string resources through getContext(),
                    // not from the exception.
                    String result = getContext().getResources().getString(R.string.parse_error);
                    getCallBack().error(result);
                }
            }
        }
    };

    public HttpLiveFeatureGet(Context context, String ip) {
        super(context, ip);
    }

    /**
     * 设置参数值
     *
     * @param activityId 直播事件ID
     * @param type       图片类型
     */
    public void setParam(String activityId, int type) {
        // A new map on each call, so earlier parameters are dropped; before the first call
        // getParamMap() returns null.
        paramMap = new HashMap<>();
        paramMap.put("id", activityId);
        this.type = type;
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
        // A type outside 1–4 matches no branch and leaves url null.
        String url = null;
        if (type == IMG_TYPE_LIGHT) { //轻直播图片
            url = "https://?/lrvp/api/public/live/live/getLightImg";
        } else if (type == IMG_TYPE_AD_VIEW) { //广告图片
            url = "https://?/lrvp/api/public/live/live/getAdImg";
        } else if (type == IMG_TYPE_HOST) { //主持人图片
            url = "https://?/lrvp/api/public/Live/V1/getLeadImg";
        } else if (type == IMG_TYPE_COVER) { //封面图
            url = "https://?/lrvp/api/public/Live/v1/selectCoverPhotoImg";
        }
        return url;
    }

    /**
     * Returns the internal list itself, not a copy, so the caller sees later appends and any
     * change the caller makes reaches nameList.
     */
    public List<String> getPicture() {
        return nameList;
    }

}
