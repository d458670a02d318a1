/*
 * Asks the server whether a newer system version exists for a given version and device type, and
 * keeps the upgrade details it returns. setParam must be called first to fill the map that
 * getParamMap returns. The listener forwards the reply to parse, which stores the version,
 * download URL, change log and package size before calling success(). After that callback the
 * getters hold the result.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.android.volley.Response;
import com.belnetix.livebox.model.HttpResultModel;
import com.belnetix.livebox.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统版本升级
 */
public class HttpSystemUpdate extends HttpBase {

    private static final String TAG = "HttpRequest/HttpSystemUpdate";

    /**
     * Device codes are sent as the device_id parameter after conversion to text, so DEVICE_ANDROID
     * goes out as "2".
     */
    public static final int DEVICE_LIVE_BOX = 1;
    public static final int DEVICE_ANDROID = 2;

    private final String KEY_VERSION_CODE = "version_code";
    private final String KEY_DEVICE = "device_id";
    private final String KEY_DOWNLOAD_PATH = "upgrade_pack_url";
    private final String KEY_DESCRIBE = "upgrade_log";
    private final String KEY_DOWNLOAD_SIZE = "upgrade_pack_size";

    private Map<String, String> paramMap;

    /**
     * 说明
     */
    private String describe;

    /**
     * 下载地址
     */
    private String downloadPath;

    /**
     * 文件大小
     */
    private long downloadSize;

    /**
     * 版本号
     */
    private String versionCode;

    private Response.Listener listener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            LogUtils.d(TAG, "response:" + response.toString());
            if (getCallBack() != null) {
                parse(response);
            }
        }
    };

    public HttpSystemUpdate(Context context, String ip) {
        super(context, ip);
    }

    /**
     * Both values are always put, even when versionCode is null, and each call replaces the
     * previous map.
     */
    public void setParam(String versionCode, int device) {
        paramMap = new HashMap<String, String>();
        paramMap.put(KEY_VERSION_CODE, versionCode);
        paramMap.put(KEY_DEVICE, String.valueOf(device));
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
        return "https://?/lrvp/api/public/system/system/checkUpgrade";
    }

    private void parse(Object response) {
        HttpResultModel httpResultModel = new HttpResultModel(response.toString(), new HttpResultModel.OnResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data != null) {
                    try {
                        // Each field is read only when its key is present, so a missing key leaves
                        // the earlier value (null, or 0 for the size). Fields are read in the
                        // order version, URL, log, size. A value that fails to convert jumps to
                        // the catch and leaves every later field unchanged, and success() is still
                        // called afterwards.
                        if (data.has(KEY_VERSION_CODE)) {
                            versionCode = data.getString(KEY_VERSION_CODE);
                        }
                        if (data.has(KEY_DOWNLOAD_PATH)) {
                            downloadPath = data.getString(KEY_DOWNLOAD_PATH);
                        }
                        if (data.has(KEY_DESCRIBE)) {
                            describe = data.getString(KEY_DESCRIBE);
                        }
                        if (data.has(KEY_DOWNLOAD_SIZE)) {
                            downloadSize = data.getLong(KEY_DOWNLOAD_SIZE);
                        }
                    } catch (JSONException e) {
                    }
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

    public String getVersionCode() {
        return versionCode;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /**
     * The size as given by upgrade_pack_size, or 0 when no reply has carried it.
     */
    public long getDownloadSize() {
        return downloadSize;
    }

    public String getDescribe() {
        return describe;
    }
}
