/*
 * Fetches the devices the current user owns. The request sends no form parameters. The listener
 * turns each entry of the reply's data array into a BoxInfo and appends it to boxInfoList, which
 * the caller reads through getBoxInfoList after success.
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
 * 用户拥有的设备列表
 */
public class HttpUserOwnBox extends HttpBase {

    private static final String TAG = "HttpRequest/HttpUserOwnBox";


    public HttpUserOwnBox(Context context, String ip) {
        super(context, ip);
    }

    @Override
    protected Map<String, String> getParamMap() {
        return null;
    }

    @Override
    protected Response.Listener getListener() {
        return listener;
    }

    @Override
    protected String getHttpPath() {
        return "https://?/lrvp/api/public/user/user/OwnBox";
    }


    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:"+response.toString());
            if(getCallBack() != null) {
                try {
                    JSONObject resposeObject = new JSONObject(response.toString());
                    int ret = resposeObject.getInt("ret");
                    String des = resposeObject.getString("des");
                    if(ret == 1){
                        JSONArray dataArray = resposeObject.getJSONArray("data");
                        // Entries are appended in array order, and an empty array succeeds with
                        // nothing added. If one entry lacks box_code or box_name, the entries
                        // before it stay in the list and error is reported.
                        for(int i = 0; i < dataArray.length();i++) {
                            JSONObject box = dataArray.getJSONObject(i);
                            String boxCode = box.getString("box_code");
                            String boxName = box.getString("box_name");
                            boxInfoList.add(new BoxInfo(boxCode,boxName));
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

    /**
     * Never cleared, so a reused instance keeps the entries from every earlier successful reply.
     * It is declared after the listener, but both are set during construction, before any reply
     * arrives.
     */
    private List<BoxInfo> boxInfoList = new ArrayList<>();

    public List<BoxInfo> getBoxInfoList() {
        return boxInfoList;
    }



    /**
     * A pair of a device code and its display name, as read from one data entry.
     */
    public static class BoxInfo{
        public String boxCode;
        public String boxName;

        public BoxInfo(String code, String name){
            this.boxCode = code;
            this.boxName = name;
        }
    }


}
