/*
 * Uploads one or more local files as multipart posts through AsyncHttpClient and reports progress,
 * the failure count or the collected result URLs to a CallBack. Callers set parameters and file
 * paths, then call start, which builds each request from the shared id, the parameter map and one
 * file. The inner ResponseHandler gathers the URLs from each reply's data array into urlSet and
 * updates the counters through synchronized methods. Subclasses only supply the endpoint template,
 * whose ? is replaced by the server address.
 */
package com.belnetix.livebox.http;

import android.content.Context;

import com.belnetix.livebox.utils.IniUtils;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.LogInterface;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http上传基类
 */
public abstract class HttpUploadBase {

    /**
     * Each file is posted as its own request. Responses and unreadable files are counted, and
     * success or error is reported once when the count reaches the number of files.
     */
    protected static final String KEY_ID = "id";

    /**
     * 回复成功的key
     */
    protected static final String KEY_DATA = "data";

    private static final String TAG = "HttpRequest";

    private boolean isCancel = false;
    /**
     * The number of files settled so far, either by a response or by a read failure. It is
     * compared against the size of the file list to detect the end.
     */
    private int mResultCount;
    private int mFailCount;
    private List<String> mFilePathList;
    private Map<String, String> mParamMap;
    private AsyncHttpClient mClient;
    private CallBack mCallBack;
    private String mIp;
    private String mActivityId;
    private String mUrl;
    /**
     * A TreeSet both drops duplicate URLs and sorts them, so success() gets them in string order
     * rather than upload order. For example, replies ["b","a"] and ["a"] give ["a","b"].
     */
    private Set<String> urlSet = new TreeSet<>();
    private Context mContext;

    public HttpUploadBase(Context context, String ip, String id, CallBack callBack) {
        mClient = new AsyncHttpClient();
        mContext = context;
        mActivityId = id;
        mCallBack = callBack;

        //获得地址
        String ipAddress = new IniUtils().getServerAddress();
        // An address from the ini settings, when not empty, takes precedence over the ip argument.
        if (!ipAddress.isEmpty()) {
            mIp = ipAddress;
        } else {
            mIp = ip;
        }
    }

    public HttpUploadBase(Context context, String ip, CallBack callBack) {
        this(context, ip, null, callBack);
    }

    /**
     * 设置相应的参数
     */
    public void setParam(Map<String, String> paramMap) {
        mParamMap = paramMap;
    }

    /**
     * 设置上传文件的路径
     *
     * @param pathList 文件完整路径
     */
    public void setUploadFilePath(List<String> pathList) {
        mFilePathList = pathList;
    }

    /**
     * 设置上传文件的路径
     *
     * @param path 文件完整路径
     */
    public void setUploadFilePath(String path) {
        List<String> filePathList = new ArrayList<>();
        filePathList.add(path);
        setUploadFilePath(filePathList);
    }

    /**
     * 开始请求
     */
    public void start() {
        if (getHttpPath() == null || getHttpPath().isEmpty()) {
            return;
        }
        mUrl = getHttpPath().replaceFirst("\\?", mIp);

        int length = 0;
        if (mFilePathList != null) {
            length = mFilePathList.size();
        } else {
            // Without a file list, nothing is sent and no callback fires.
            return;
        }
        for (int i = 0; i < length; i++) {
            // Checked between files only; requests already posted are left to cancel().
            if (isCancel) {
                return;
            }

            // A fresh RequestParams is built per file. Every request carries the same id and
            // parameters but just one file, under the field name upload.
            RequestParams params = new RequestParams();
            try {
                //添加id
                if (mActivityId != null) {
                    params.put(KEY_ID, mActivityId);
                }

                //添加参数
                if (mParamMap != null) {
                    Set<String> keySet = mParamMap.keySet();
                    for (String key : keySet) {
                        params.put(key, mParamMap.get(key));
                    }
                }

                //添加文件
                params.put("upload", new File(mFilePathList.get(i)));

                mClient.addHeader("Cookie", SharedPrefUtils.getCookie());
                mClient.setLoggingLevel(LogInterface.ERROR);
                // The post returns at once, and its result arrives later in ResponseHandler.
                mClient.post(mContext, mUrl, params, new ResponseHandler());
                LogUtils.d(TAG, mUrl + " upload : id " + mActivityId +
                        ",index " + i +
                        ", path " + mFilePathList.get(i));

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that cannot be read is counted as a failed one.
                addFailCount();
                addResultCount();
            }
        }

        if (mCallBack != null) {
            // Reports file 1 as under way once all posts are queued. With an empty list this is
            // the only callback, and neither success nor error follows.
            mCallBack.progress(1);
        }
        // When no file could be read, no response will come, so the upload ends here.
        if (length > 0 && mResultCount == length) {
            performDone();
        }
    }

    /**
     * 获得文件路径链表
     *
     * @param jsonStr JSONObject
     * @return JSONArray
     */
    private JSONArray getFilePath(String jsonStr) {
        // Returns null when the body is not a JSON object or has no data array; the caller treats
        // that as a failed file.
        JSONArray jsonArray = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            jsonArray = jsonObject.getJSONArray(KEY_DATA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private synchronized void addFailCount() {
        this.mFailCount++;
    }

    private synchronized void addResultCount() {
        this.mResultCount++;

        // Progress is the 1-based index of the next file. With 3 files, the first result reports 2
        // and the second reports 3. The last reports nothing because performDone follows.
        if (mCallBack != null && mResultCount != mFilePathList.size()) {
            mCallBack.progress(mResultCount + 1);
        }

    }

    private void performDone() {
        // Any failure at all turns the outcome into error(failCount), and the collected URLs are
        // then not passed on.
        if (mFailCount == 0 && mCallBack != null) {
            mCallBack.success(getUrlList(urlSet));
        } else if (mFailCount > 0 && mCallBack != null) {
            mCallBack.error(mFailCount);
        }
    }

    private List<String> getUrlList(Set<String> urlSet) {
        List<String> urlList = new ArrayList<>();
        for (String url : urlSet) {
            urlList.add(url);
        }

        return urlList;
    }

    public void cancel() {
        // The flag stops start from posting further files, and cancelAllRequests(true) may
        // interrupt requests already running.
        isCancel = true;
        mClient.cancelAllRequests(true);
    }

    protected abstract String getHttpPath();

    class ResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json = Utils.bytesToString(responseBody);
            LogUtils.d(TAG, "onSuccess " + json);

            // A response without a "data" array, such as an error envelope, adds no URLs and
            // counts as a failed file.
            JSONArray array = getFilePath(json);
            if (array == null) {
                addFailCount();
            }
            for (int i = 0; array != null && i < array.length(); i++) {
                try {
                    urlSet.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            addResultCount();

            // Whichever of onSuccess or onFailure settles the last file triggers performDone.
            if (mResultCount == mFilePathList.size()) {
                performDone();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            String json = Utils.bytesToString(responseBody);
            LogUtils.d(TAG, "onFailure " + json);
            // An HTTP error status or a transport error counts as a failed file; the body is only
            // logged.
            addFailCount();
            addResultCount();

            if (mResultCount == mFilePathList.size()) {
                performDone();
            }

        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            super.onProgress(bytesWritten, totalSize);
        }

    }

    /**
     * 回复返回
     */
    public interface CallBack {

        void progress(int index);

        void error(int failCount);

        void success(List<String> pathList);
    }


}
