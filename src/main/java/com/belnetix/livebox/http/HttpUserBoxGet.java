/*
 * Retrieves the boxes bound to the user and keeps them as BoxInfo entries. Unlike the other
 * requests, it parses the reply itself without HttpResultModel. The ret code picks success, cookie
 * error or error. On success, each element of the data array becomes a BoxInfo appended to
 * boxInfoList, which getBoxInfoList exposes.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.R;
import com.belnetix.livebox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取盒子信息
 */
public class HttpUserBoxGet extends HttpBase {

    private static final String KEY_BOX_CODE = "box_code";
    private static final String KEY_BOX_NAME = "name";
    private static final String KEY_IS_LIVE_OPEN = "status";
    private static final String TAG = "HttpRequest/HttpUserBoxGet";
    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:" + response.toString());
            if (getCallBack() != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response.toString());
                    // Both ret and des are required. A reply lacking either goes to the catch
                    // branch and is reported as a parse error, even when ret would be 1.
                    int result = jsonObject.getInt("ret");
                    String des = jsonObject.getString("des");
                    if (result == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject tempObject = jsonArray.getJSONObject(i);
                            String boxCode = tempObject.getString(KEY_BOX_CODE);
                            String boxName = tempObject.getString(KEY_BOX_NAME);
                            // Only the string "1" marks the live stream as open; any other status
                            // value gives false.
                            boolean isLiveOpen = tempObject.getString(KEY_IS_LIVE_OPEN).equals("1") ? true : false;
                            // Entries are appended to the same list that earlier replies filled,
                            // and nothing here clears it.
                            boxInfoList.add(new BoxInfo(boxCode, boxName, isLiveOpen));
                        }
                        getCallBack().success();
                    } else if (result == -100) {
                        getCallBack().cookieError();
                    } else {
                        getCallBack().error(des);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If an element fails part way, the entries added before it stay in the list
                    // while error() reports the localized parse-error text.
                    String des = getContext().getResources().getString(R.string.parse_error);
                    getCallBack().error(des);
                }
            }
        }
    };
    private List<BoxInfo> boxInfoList = new ArrayList<BoxInfo>();

    public HttpUserBoxGet(Context context, String ip) {
        super(context, ip);
    }

    @Override
    protected Map<String, String> getParamMap() {
        // Returns null because this request adds no parameters of its own.
        return null;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/user/user/getUserBox";
    }

    public List<BoxInfo> getBoxInfoList() {
        return boxInfoList;
    }

    public static class BoxInfo {
        public String boxCode;
        public String boxName;
        public boolean isLiveOpen;

        public BoxInfo(String boxCode, String boxName, boolean isLiveOpen) {
            this.boxCode = boxCode;
            this.boxName = boxName;
            this.isLiveOpen = isLiveOpen;
        }

    }
}
