/*
 * Logs in to a cloud live-streaming site and hands the host activity a push stream code and a
 * playback page URL. Once the activity is created, the fragment restores remembered credentials,
 * fetches a captcha image and pushes a fixed RTMP address. The login button posts the form, and a
 * successful login fetches the channel list. If the list has a channel, its ids drive the stream
 * code and a play-URL request. If the list is empty, the user page is scraped for access and
 * secret keys, and those keys create a new channel. Every request shares one cookie map filled
 * from the captcha and login responses, and each async callback returns early once the fragment is
 * detached.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpBfCloudChannelCreate;
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomImageRequest;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

// 暴风云直播 登录
public class PlatformBfCloudLogin extends Fragment {
    /**
     * Tag for every log line written from this fragment.
     */
    private final String TAG = PlatformBfCloudLogin.class.getSimpleName();
    /**
     * Pushed to the host in onActivityCreated; the per-channel stream code is supplied separately
     * later through updateRtmpCode.
     */
    private final String RTMP_URL = "rtmp://livesrc.baofengcloud.com/bfclive";
    /**
     * Set in onAttach and cleared in onDetach, so callbacks test it for null and drop any response
     * that arrives after the fragment has left its activity.
     */
    private ILivePlatformLoginListener loginListener;

    private WebView webView;
    private ImageView imgDelUserName, imgSeePasswd, imgVerifyCode;
    private TextView txtAccount;
    private EditText editUserName, editPassword, editVerifyCode;
    private Button btnLogin;
    private CheckBox chBoxRemember;

    // 各种key
    private String accessKey; // 获取到的accessKey
    /**
     * Filled together with accessKey by the user-info scrape on a background thread, then passed
     * into the channel-create request.
     */
    private String secretKey; // 获取到的secretkey
    private String userId;
    /**
     * Merged with putAll from the captcha and login responses, so a later cookie with the same key
     * replaces an earlier one; it is sent with the login, channel-list and play-URL requests, and
     * the user-info header is joined from its values alone, so each value must already hold a full
     * name=value pair.
     */
    private Map<String, String> bfCookiesMap = new HashMap<>(); // 暴风云的cookies和登录验证码的cookies

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ILivePlatformLoginListener))
            throw new IllegalStateException("must implements LivePlatformLoginListener!");
        loginListener = (ILivePlatformLoginListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_platform_login, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);

        // 清除
        imgDelUserName = (ImageView) rootView.findViewById(R.id.imgDelUserName);
        imgDelUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setText("");
            }
        });

        // 查看密码
        imgSeePasswd = (ImageView) rootView.findViewById(R.id.imgSeePasswd);
        // Returning true consumes every event, including ACTION_DOWN, so this listener also
        // receives the matching ACTION_UP and the password shows only while the icon is held.
        imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按下状态 event.getAction()==MotionEvent.ACTION_DOWN,设置输入框为可见状态
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                // 抬起状态 event.getAction()==MotionEvent.ACTION_UP,设置输入框属性为密码
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    editPassword.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

                return true;
            }
        });

        txtAccount = (TextView) rootView.findViewById(R.id.txtAccount);
        txtAccount.setText(R.string.login_in_bfcloud_account);

        // 用户名或邮箱
        editUserName = (EditText) rootView.findViewById(R.id.editUserName);
        editUserName.setHint(R.string.input_email);
        // All three inputs share one watcher, so each keystroke re-checks the whole form.
        editUserName.addTextChangedListener(mTextWatcher); // 监听文本
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon is only visible while the username field has focus.
                imgDelUserName.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // 密码
        editPassword = (EditText) rootView.findViewById(R.id.editPassword);
        editPassword.addTextChangedListener(mTextWatcher); // 监听文本
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                imgSeePasswd.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // 验证码
        editVerifyCode = (EditText) rootView.findViewById(R.id.editVerifyCode);
        editVerifyCode.addTextChangedListener(mTextWatcher); // 监听文本
        imgVerifyCode = (ImageView) rootView.findViewById(R.id.imgVerifyCode);
        // Tapping the image loads a fresh captcha, which also empties the typed code and disables
        // login until a new code is entered.
        imgVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpRequestVerifyCode(); // 请求 验证码
            }
        });

        // 登录
        btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are saved before the request is sent, so they are stored even when
                // the login later fails.
                savePlatformInfo(chBoxRemember.isChecked(), editUserName.getText().toString(), editPassword.getText().toString()); // 存储 一般信息
                httpRequestLogin(editUserName.getText().toString(), editPassword.getText().toString(), editVerifyCode.getText().toString()); // 请求 登录
            }
        });

        // 记住帐号
        chBoxRemember = (CheckBox) rootView.findViewById(R.id.chBoxRemember);
        chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stores only the false flag; savePlatformInfo leaves any previously
                // stored account and password in place.
                savePlatformInfo(isChecked, editUserName.getText().toString(), editPassword.getText().toString()); // 存储 一般信息
            }
        });

        return rootView;
    }

    // 任务调度
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so every view field used below is already assigned, and after
        // onAttach, so loginListener is set.
        super.onActivityCreated(savedInstanceState);
        readPlatformInfo(); // 读取 一般信息
        // The captcha response also supplies the first cookies, which the login request later
        // sends back.
        httpRequestVerifyCode(); // 请求 验证码
        loginListener.updateRtmpUrl(RTMP_URL); // 更新URL
    }

    // 读取 一般信息
    private void readPlatformInfo() {
        // The prefs are keyed by the host's platform id, so each platform keeps its own remembered
        // account.
        String platformId = String.valueOf(loginListener.getPlatformId());

        // 读取帐号、密码
        if (SharedPrefUtils.getPlatformRememberAccount(platformId)) {
            // Setting text fires mTextWatcher, but the captcha field is still empty, so the login
            // button stays disabled.
            editUserName.setText(SharedPrefUtils.getPlatformAccount(platformId));
            editPassword.setText(SharedPrefUtils.getPlatformPassword(platformId));
        }

        // 记住帐号
        chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(platformId));
    }

    // 存储 一般信息
    private void savePlatformInfo(boolean isRemember, String account, String password) {
        String platformId = String.valueOf(loginListener.getPlatformId());

        // The flag is always written, while the account and password are written only when it is
        // true.
        SharedPrefUtils.setPlatformRememberAccount(isRemember, platformId);
        if (isRemember) {
            SharedPrefUtils.setPlatformAccount(account, platformId);
            SharedPrefUtils.setPlatformPassword(password, platformId);
        }
    }

    // 文本监听
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginView();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // 更新登录按钮
    private void updateLoginView() {
        // Enabled only when all three fields are non-empty; for example, filled username and
        // password with a just-cleared captcha leave the button disabled.
        if (!editUserName.getText().toString().isEmpty()
                && !editPassword.getText().toString().isEmpty()
                && !editVerifyCode.getText().toString().isEmpty())
            btnLogin.setEnabled(true);
        else btnLogin.setEnabled(false);
    }

    // 请求 验证码
    private void httpRequestVerifyCode() {
        // Clearing fires the watcher, which disables the login button until a new code is typed.
        editVerifyCode.setText(""); // 清除验证码
        // The random query value gives each request a distinct URL, so a cached earlier image is
        // not reused.
        String url = "https://www.baofengcloud.com/util/getCaptcha?r=" + Math.random();
        LogUtils.d(TAG, "httpRequestVerifyCode url:" + url);
        // The bitmap is requested at the ImageView's current width and height, stretched with
        // FIT_XY and decoded as RGB_565.
        CustomImageRequest request = new CustomImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgVerifyCode.setImageBitmap(response);
            }
        }, imgVerifyCode.getWidth(), imgVerifyCode.getHeight(), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) return;
                loginListener.error(error.getMessage());
                LogUtils.e(TAG, "httpRequestVerifyCode error:" + error.getMessage());
            }
        });
        // 接受 cookies
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                bfCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    // 请求 登录
    private void httpRequestLogin(String userName, String password, String captchaCode) {
        String url = "https://www.baofengcloud.com/user/login";
        LogUtils.d(TAG, "httpRequestLogin url:" + url);
        loginListener.showPopupWindow(getString(R.string.logining_notice));
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) return;
                LogUtils.more(TAG, "httpRequestLogin response:" + response);
                disposeLoginResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) return;
                loginListener.error(error.getMessage());
                LogUtils.e(TAG, "httpRequestLogin error:" + error.getMessage());
            }
        });
        // 传送 cookies
        request.setCookies(bfCookiesMap);

        // 传送 param
        Map<String, String> paramMap = new HashMap<>();
        // Always sends a fixed autoLogin value of "0" together with the three user-entered fields.
        paramMap.put("autoLogin", "0");
        paramMap.put("email", userName);
        paramMap.put("password", password);
        paramMap.put("captcha", captchaCode);
        request.setParam(paramMap);

        // 接受 cookies
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                bfCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    // 请求 用户信息
    private void httpRequestUserInfo() {
        loginListener.showPopupWindow(getString(R.string.obtain_info));
        final String url = "https://www.baofengcloud.com/user/userinfo";
        LogUtils.d(TAG, "httpRequestUserInfo url:" + url);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cookies = null;
                    // Example: values "a=1" and "b=2" build "a=1; b=2; ", and the substring drops
                    // the last two characters to give "a=1; b=2"; an empty map leaves cookies
                    // null, so no request is made and no callback fires.
                    if (bfCookiesMap != null && bfCookiesMap.size() != 0) {
                        StringBuffer sBuf = new StringBuffer();
                        for (String s : bfCookiesMap.keySet()) {
                            sBuf.append(bfCookiesMap.get(s));
                            sBuf.append("; ");
                        }
                        String cookiesTemp = sBuf.toString();
                        cookies = cookiesTemp.substring(0, cookiesTemp.length() - 2);
                    }
                    if (cookies != null) {
                        Document document = Jsoup.connect(url).header("Cookie", cookies).get();
                        // Checked after the blocking fetch, since the fragment may have detached
                        // while the thread waited.
                        if (loginListener == null) return;
                        // 页面中含有密钥，只记录长度
                        LogUtils.more(TAG, "httpRequestUserInfo html length:" + document.html().length());

                        // Each key is the inner HTML of the elements carrying that class; with no
                        // matching element Jsoup returns an empty string, which sends the flow to
                        // the error branch.
                        accessKey = document.getElementsByClass("js_accesskey1").html();
                        System.out.println("accessKey:" + accessKey);
                        secretKey = document.getElementsByClass("js_secretkey1").html();
                        System.out.println("secretKey obtained:" + !secretKey.isEmpty());
                        if (!accessKey.isEmpty() && !secretKey.isEmpty()) {
                            // The new channel always gets this fixed name.
                            httpRequestChannelCreate("暴风云直播");
                        } else loginListener.error(getString(R.string.obtain_info_fail)); // 未登录，页面没有密钥
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (loginListener != null) loginListener.error(e.getMessage());
                }
            }
        }).start();
    }

    // 请求 频道列表
    private void httpRequestChannelList() {
        // Asks for the first page of at most 20 channels, with a fixed servicetype of 2.
        StringBuffer url = new StringBuffer("https://www.baofengcloud.com/live/getchannellist");
        url.append("?pageno=1");
        url.append("&servicetype=2");
        url.append("&pagesize=20");
        LogUtils.d(TAG, "httpRequestChannelList url:" + url);
        loginListener.showPopupWindow(getString(R.string.obtain_channel_info));
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(url.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) return;
                try {
                    // toString(4) can throw JSONException, and in that case
                    // disposeChannelListResult is skipped and the exception is only printed.
                    LogUtils.d(TAG, "httpRequestChannelList response:" + response.toString(4));
                    disposeChannelListResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) return;
                loginListener.error(error.getMessage());
            }
        });
        request.setCookies(bfCookiesMap);
        VolleyUtil.getRequestQueue().add(request);
    }

    // 请求 播放地址
    private void httpRequestLivePlayUrl(String gcId) {
        StringBuffer url = new StringBuffer("https://www.baofengcloud.com/live/getLivePlayUrl");
        url.append("?gcid=" + gcId);
        url.append("&servicetype=2");
        LogUtils.d(TAG, "httpRequestLivePlayUrl url:" + url);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(url.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) return;
                try {
                    LogUtils.d(TAG, "httpRequestLivePlayUrl response:" + response.toString(4));
                    disposeLivePlayUrlResult(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) return;
                loginListener.error(error.getMessage());
            }
        });
        // Sends the session cookies gathered by the captcha and login requests.
        request.setCookies(bfCookiesMap);
        VolleyUtil.getRequestQueue().add(request);
    }

    // 新建频道
    private void httpRequestChannelCreate(String channelName) {
        // The helper request is built from the scraped keys, and on success its response is passed
        // to disposeChannelCreate.
        loginListener.showPopupWindow(getString(R.string.create_channel));
        final HttpBfCloudChannelCreate volley = new HttpBfCloudChannelCreate(getContext(), accessKey, secretKey);
        volley.setParam(channelName);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                if (loginListener == null) return;
                loginListener.showPopupWindow(getString(R.string.create_channel_success));
                disposeChannelCreate(volley.getResponse());
            }

            @Override
            public void error(String result) {
                if (loginListener == null) return;
                loginListener.error(result);
            }

            // A cookie error from the create request is ignored, so no error reaches the host.
            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    // 处理 登录返回信息
    private void disposeLoginResult(JSONObject response) {
        try {
            // 返回码 -1 为登录失败
            if (response.getInt("status") == -1) {
                loginListener.hidePopupWindow();
                httpRequestVerifyCode(); // 请求 验证码
                // 验证码不正确
                if (response.has("errcode") && response.getInt("errcode") == 1) {
                    loginListener.error(getString(R.string.verify_code_is_wrong));
                    LogUtils.d(TAG, getString(R.string.verify_code_is_wrong));
                }
                // 账号密码不正确
                else {
                    loginListener.error(getString(R.string.account_or_password_is_wrong));
                    LogUtils.d(TAG, getString(R.string.account_or_password_is_wrong));
                }
            } else httpRequestChannelList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 处理 频道列表返回信息
    private void disposeChannelListResult(JSONObject response) {
        try {
            // 返回的状态码不为 0，看错误信息
            if (!response.has("status") || response.getInt("status") != 0) {
                loginListener.error(getString(R.string.obtain_info_fail));
                return;
            }

            if (response.has("total")) {
                int total = response.getInt("total");
                if (total == 0) { // 为空
                    loginListener.showPopupWindow(getString(R.string.channel_info_is_empty));
                    // 请求 用户信息
                    httpRequestUserInfo();
                } else {
                    JSONArray jsonArray = response.getJSONArray("list");
                    // The value is discarded, but getString still throws when the first entry
                    // lacks userid, so no stream code is set in that case.
                    jsonArray.getJSONObject(0).getString("userid");
                    String gcId = jsonArray.getJSONObject(0).getString("gcid");
                    String channelId = jsonArray.getJSONObject(0).getString("channelid");

                    loginListener.updateRtmpCode(channelId); // 更新密钥
                    httpRequestLivePlayUrl(gcId); // 请求 播放地址
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 处理 播放信息
    private void disposeLivePlayUrlResult(JSONObject response) {
        try {
            if (response.has("status") && response.getInt("status") == 0) {
                String uid = "";
                String url = response.getString("url");
                // Example: url "a=1&uid=42&b=2" splits into three parts, "uid=42" contains uid,
                // and substring(4) drops the first four characters to give "42"; with several
                // matching parts the last one wins, and with none uid stays empty.
                String[] array = url.split("&");
                for (int i = 0; i < array.length; i++) {
                    if (array[i].contains("uid")) {
                        uid = array[i].substring(4, array[i].length());
                    }
                }

                // 生成播放地址
                StringBuffer playUrl = new StringBuffer("http://live.baofengcloud.com/" + uid + "/bfcloud.html");
                // The page address is the fixed live host with uid as the path segment, followed
                // by the whole returned query string and a fixed set of player parameters.
                playUrl.append("?" + url);
                playUrl.append("&width=1024&height=576&auto=1&si=1&vr=0&b=a");

                loginListener.updatePlatformUrl(playUrl.toString()); // 更新url
                loginListener.success(); // 返回成功

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 暴风云-处理 直播码和直播地址 （创建频道 后的处理情况）
    private void disposeChannelCreate(JSONObject response) {
        loginListener.showPopupWindow(getString(R.string.obtain_channel_info));
        try {
            if (response.has("status") && response.getInt("status") == 0) {
                String channelId = response.getString("channelid");
                loginListener.updateRtmpCode(channelId); // 更新密钥
                String uid = "";
                String url = response.getString("url");
                String[] array = url.split("&");
                for (int i = 0; i < array.length; i++) {
                    // The same uid extraction as in disposeLivePlayUrlResult: the last part
                    // containing uid, minus its first four characters.
                    if (array[i].contains("uid")) {
                        uid = array[i].substring(4, array[i].length());
                    }
                }

                // 生成播放地址
                StringBuffer playUrl = new StringBuffer("http://live.baofengcloud.com/" + uid + "/bfcloud.html");
                playUrl.append("?" + url);
                playUrl.append("&width=1024&height=576&auto=1&si=1&vr=0&b=a");

                loginListener.updatePlatformUrl(playUrl.toString()); // 更新url
                loginListener.success(); // 返回成功
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
