/*
 * Drives a Bilibili account login inside a fragment and turns it into RTMP push settings for the
 * host activity. Startup loads the login page to collect session cookies, then fetches a captcha
 * image. The login button chains the steps: fetch an RSA key and hash, encrypt the password, post
 * the form on a worker thread, then scrape the room id and query the live status. If the room is
 * off it is switched on before the push address and code are requested. Every step shares the
 * cookies in bCookiesMap and reports progress, errors and the final result through the attached
 * ILivePlatformLoginListener.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomImageRequest;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.CustomStringRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.belnetix.livebox.utils.encrypt.RsaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlatformBilibiliLogin extends Fragment {
    private final String TAG = PlatformBilibiliLogin.class.getSimpleName();
    /**
     * Default push address, reported to the host as soon as the activity is created; a successful
     * run replaces it with the "addr" returned by the getrtmp request.
     */
    private final String RTMP_URL = "rtmp://live-send.acg.tv/live";
    /**
     * Session cookie jar shared by every request in this class, including the worker threads.
     * Cookie listeners merge what they receive into it, and the login redirect stores entries
     * whose value is the whole "name=value" pair.
     */
    private Map<String, String> bCookiesMap = new HashMap<>();
    private ILivePlatformLoginListener loginListener;
    /**
     * Room id scraped from the room page; the live-info, live-control and push-url requests all
     * read it, so they only run after it is set.
     */
    private String bRoomId;

    private WebView webView;
    private ImageView imgSeePasswd, imgDelUserName, imgVerifyCode;
    private EditText editUserName, editPassword, editVerifyCode;
    private TextView txtAccount;
    private Button btnLogin;
    private CheckBox chBoxRemember;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ILivePlatformLoginListener) {
            loginListener = (ILivePlatformLoginListener) context;
        } else {
            throw new IllegalStateException("must implements LivePlatformLoginListener!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_platform_login, container, false);
        webView = (WebView) v.findViewById(R.id.webView);
        imgDelUserName = (ImageView) v.findViewById(R.id.imgDelUserName);
        imgDelUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setText("");
            }
        });
        imgSeePasswd = (ImageView) v.findViewById(R.id.imgSeePasswd);
        // Shows the password in plain text only while the eye icon is held down, and restores the
        // masked password type on release; returning true consumes the touch.
        imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                return true;
            }
        });
        txtAccount = (TextView) v.findViewById(R.id.txtAccount);
        txtAccount.setText(R.string.login_in_bilibli_account);
        editUserName = (EditText) v.findViewById(R.id.editUserName);
        editUserName.setHint(R.string.input_phone_or_email);
        editUserName.addTextChangedListener(mTextWatcher);
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                imgDelUserName.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        editPassword = (EditText) v.findViewById(R.id.editPassword);
        editPassword.addTextChangedListener(mTextWatcher);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                imgSeePasswd.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        editVerifyCode = (EditText) v.findViewById(R.id.editVerifyCode);
        editVerifyCode.addTextChangedListener(mTextWatcher);
        imgVerifyCode = (ImageView) v.findViewById(R.id.imgVerifyCode);
        imgVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpRequestVerifyCode();
            }
        });
        btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            // Saves the remember-me choice and current text first, then starts the chain getkey,
            // encrypt, dologin, room scrape, live info, optional live control, push url.
            @Override
            public void onClick(View v) {
                savePlatformInfo(chBoxRemember.isChecked(), editUserName.getText().toString(), editPassword.getText().toString());
                httpRequestLoginKey();
            }
        });
        chBoxRemember = (CheckBox) v.findViewById(R.id.chBoxRemember);
        // Toggling the box writes the current fields at once, so the stored account matches what
        // is on screen when the flag is turned on.
        chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePlatformInfo(isChecked, editUserName.getText().toString(), editPassword.getText().toString());
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readPlatformInfo();
        httpRequestLoginPage();
        loginListener.updateRtmpUrl(RTMP_URL);
    }

    /**
     * Text is restored before setChecked; if setChecked changes the box state, its listener saves
     * the fields again, and they then hold the restored values rather than empty ones.
     */
    private void readPlatformInfo() {
        String platformId = String.valueOf(loginListener.getPlatformId());
        if (SharedPrefUtils.getPlatformRememberAccount(platformId)) {
            editUserName.setText(SharedPrefUtils.getPlatformAccount(platformId));
            editPassword.setText(SharedPrefUtils.getPlatformPassword(platformId));
        }
        chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(platformId));
    }

    /**
     * When isRemember is false only the flag is written; stored account and password stay as they
     * are but readPlatformInfo will not load them.
     */
    private void savePlatformInfo(boolean isRemember, String account, String password) {
        String platformId = String.valueOf(loginListener.getPlatformId());
        SharedPrefUtils.setPlatformRememberAccount(isRemember, platformId);
        if (isRemember) {
            SharedPrefUtils.setPlatformAccount(account, platformId);
            SharedPrefUtils.setPlatformPassword(password, platformId);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //判断登录信息的填写框是否都已填写
            updateLoginView();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The login button is enabled only when user name, password and captcha are all non-empty; any
     * one empty field disables it.
     */
    private void updateLoginView() {
        if (editUserName.getText().toString().isEmpty() || editPassword.getText().toString().isEmpty()
                || editVerifyCode.getText().toString().isEmpty()) {
            btnLogin.setEnabled(false);
        } else {
            btnLogin.setEnabled(true);
        }
    }

    /**
     * First network step. The page body is ignored; the request exists only for the cookies its
     * listener delivers, and the captcha is fetched after it succeeds. Errors here are silently
     * dropped.
     */
    private void httpRequestLoginPage() {
        String url = "https://passport.bilibili.com/login";
        LogUtils.d(TAG, "httpRequestLoginPage url:" + url);
        CustomStringRequest request = new CustomStringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //获取用户cookie记录在bCookiesMap中，方便下一次用来请求验证码
                httpRequestVerifyCode();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                bCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Clears any typed code because a new image invalidates it. The current time is appended so
     * each request has a distinct URL and a new image is fetched. The request sends the session
     * cookies, and the listener merges any new cookies the server returns.
     */
    private void httpRequestVerifyCode() {
        editVerifyCode.setText("");
        String url = "https://passport.bilibili.com/captcha?" + System.currentTimeMillis();
        LogUtils.d(TAG, "httpRequestVerifyCode url:" + url);
        CustomImageRequest request = new CustomImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgVerifyCode.setImageBitmap(response);
            }
        }, imgVerifyCode.getWidth(), imgVerifyCode.getHeight(), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
                LogUtils.e(TAG, "httpRequestVerifyCode error:" + error.getMessage());
            }
        });
        request.setCookies(bCookiesMap);
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                bCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Fetches the login key and hash with the session cookies. Its response handler reads the
     * current password, user name and captcha from the views, so those values are taken when the
     * key arrives, not when the button was pressed.
     */
    private void httpRequestLoginKey() {
        String url = "https://passport.bilibili.com/login?act=getkey";
        LogUtils.d(TAG, "httpRequestLoginKey url:" + url);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    LogUtils.d(TAG, "httpRequestLoginKey response:" + response.toString(4));

                    // A missing "hash" or "key" leaves that field null; encryptPassword then
                    // either concatenates "null" into the plaintext or, for a null key, fails and
                    // returns null.
                    KeyResult keyResult = new KeyResult();
                    if (response.has("hash")) {
                        keyResult.hash = response.getString("hash");
                    }

                    if (response.has("key")) {
                        keyResult.key = response.getString("key");
                    }

                    String password = encryptPassword(editPassword.getText().toString(), keyResult);
                    httpRequestLogin(editUserName.getText().toString(), password, editVerifyCode.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                bCookiesMap.putAll(cookiesMap);
            }
        });
        request.setCookies(bCookiesMap);
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Posts the login form with HttpsURLConnection on a new thread. Redirects are not followed, so
     * the Set-Cookie headers of the redirect response can be read directly. The url local is only
     * logged; the connection builds its own URL.
     */
    private void httpRequestLogin(final String userName, final String password, final String captchaCode) {
        String url = "https://passport.bilibili.com/login/dologin";
        LogUtils.d(TAG, "httpRequestLogin url:" + url);
        loginListener.showPopupWindow(getString(R.string.logining_notice));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL serverUrl = new URL("https://passport.bilibili.com/login/dologin");
                    HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // A 302 answer marks a successful login here; following it would lose the
                    // cookies attached to that response.
                    connection.setInstanceFollowRedirects(false);
                    // Sends every cookie collected so far, as formatted by Utils.getCookie, so the
                    // server can match the captcha and key to this session.
                    connection.addRequestProperty("Cookie", Utils.getCookie(bCookiesMap));
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.addRequestProperty("Accept-Charset", "UTF-8;");
                    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");

                    // Form body fields: target page, user id, encrypted password, captcha text and
                    // keep time, joined with '&'.
                    StringBuffer postData = new StringBuffer("act=login&");
                    postData.append("gourl=" + Uri.encode("http://live.bilibili.com/i/room") + "&");
                    postData.append("userid=" + Uri.encode(userName) + "&");
                    postData.append("pwd=" + Uri.encode(password) + "&");
                    postData.append("vdcode=" + captchaCode + "&");
                    postData.append("keeptime=604800");   //7天的时间
                    PrintWriter pw = new PrintWriter(connection.getOutputStream());
                    pw.print(postData.toString());
                    pw.flush();//刷新
                    pw.close();//关闭输出流

                    connection.connect();

                    // 302 means logged in: harvest cookies and continue to the room page. 200
                    // means the server returned an HTML page with an error message instead.
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_MOVED_TEMP) {
                        // Header index starts at 1 because HttpURLConnection reports the status
                        // line at index 0 with a null key; the loop ends at the first null key
                        // after that.
                        int i = 1;
                        while (true) {
                            String key = connection.getHeaderFieldKey(i);
                            if (key == null) {
                                break;
                            }
                            if (key.equalsIgnoreCase("Set-Cookie")) {
                                String cookieVal = connection.getHeaderField(i);
                                //Set-Cookie项的值类似于“name=value; expire=...; domain=...; path=/”格式，只保留第一个分号前的键值对
                                cookieVal = cookieVal.substring(0, cookieVal.indexOf(";"));
                                // For "sid=abc; Path=/" the cut above gives "sid=abc", so the map
                                // gets key "sid" and value "sid=abc"; the value keeps the name for
                                // later splitting.
                                String array[] = cookieVal.split("=");
                                bCookiesMap.put(array[0], cookieVal);
                            }
                            ++i;
                        }
                        // Called on this worker thread; it starts its own thread for the page
                        // scrape.
                        httpRequestLiveRoomInfo();
                    } else if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        //将inputStream转换成字符串
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer buf = new StringBuffer();
                        for (; ; ) {
                            String str = br.readLine();
                            if (str == null) {
                                break;
                            }
                            buf.append(str);
                        }
                        // The concatenated body has no line breaks, since readLine drops them.
                        disposeLoginResult(buf.toString());
                    }

                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    loginFail();
                } catch (IOException e) {
                    e.printStackTrace();
                    loginFail();
                } catch (Exception e) {
                    e.printStackTrace();
                    loginFail();
                }
            }
        }).start();
    }

    /**
     * Loads the user's room page with Jsoup on another thread using the session cookies, and reads
     * the room id from the markup.
     */
    private void httpRequestLiveRoomInfo() {
        if (loginListener == null) {
            return;
        }
        loginListener.showPopupWindow(getString(R.string.obtain_live_info));
        String url = "https://live.bilibili.com/i/room";
        LogUtils.d(TAG, "httpRequestLiveRoomInfo url:" + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> tmpCookieMap = new HashMap<>();
                    // Each stored value is split at its first '=' into name and value, so
                    // "sid=abc" becomes name "sid" and value "abc"; with limit 2, '=' characters
                    // inside the value are kept.
                    for (String key : bCookiesMap.keySet()) {
                        String array[] = bCookiesMap.get(key).split("=", 2);
                        tmpCookieMap.put(array[0], array[1]);
                    }
                    Element element = Jsoup.connect("https://live.bilibili.com/i/room").cookies(tmpCookieMap).get();
                    // Rechecked after the blocking fetch because the fragment may have been
                    // detached while the page loaded.
                    if (loginListener == null) {
                        return;
                    }

                    Elements roomInfoWrap = element.getElementsByClass("room-info-wrap");
                    // If the page has no element with class "room-info-wrap" the id cannot be
                    // found; this is only logged and the chain stops with no error reported to the
                    // host.
                    if (roomInfoWrap == null || roomInfoWrap.isEmpty()) {
                        LogUtils.d(TAG, "html没有这个类（\"room-info-wrap\"），找不到直播间id");
                    } else {
                        // The room id is taken as the text of the first grandchild of the first
                        // "room-info-wrap" element, so it depends on that exact page structure.
                        Element roomId = roomInfoWrap.get(0).child(0).child(0);
                        bRoomId = roomId.text();
                        String platFormUrl = "http://live.bilibili.com/" + bRoomId;
                        loginListener.updatePlatformUrl(platFormUrl);

                        // Runs on the scrape thread and only queues a Volley request; the response
                        // handler then runs on Volley's delivery thread.
                        httpRequestLiveInfo();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (loginListener != null) {
                        loginListener.error(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Asks for the room's live status. Code 0 with "_status" equal to "off" (any case) means the
     * room must be opened before a push address is requested; any other status goes straight to
     * the push URL. A non-zero code reports the server's "msg".
     */
    private void httpRequestLiveInfo() {
        loginListener.showPopupWindow(getString(R.string.obtain_info));
        String url = "https://live.bilibili.com/live/getInfo?roomid=" + bRoomId;
        LogUtils.d(TAG, "httpRequestLiveInfo url:" + url);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.getString("_status").equalsIgnoreCase("off")) {
                            httpRequestLiveControl();
                        } else {
                            httpRequestPushUrl();
                        }
                    } else {
                        String msg = response.getString("msg");
                        loginListener.error(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Posts status=1 for the room to switch the live room on, sending the session cookies. Only on
     * code 0 does it announce success and continue to the push URL request.
     */
    private void httpRequestLiveControl() {
        loginListener.showPopupWindow(getString(R.string.live_is_not_open));
        String url = "https://live.bilibili.com/liveact/live_status_mng";
        LogUtils.d(TAG, "httpRequestLiveControl url:" + url);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        loginListener.showPopupWindow(getString(R.string.live_open_success));
                        httpRequestPushUrl();
                    } else {
                        String msg = response.getString("msg");
                        loginListener.error(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("status", "1");
        paramMap.put("roomid", bRoomId);
        request.setParam(paramMap);
        request.setCookies(bCookiesMap);
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Final step. On code 0 the host receives the push address ("addr") and stream code ("code"),
     * then success(); otherwise the server's "msg" is passed to error().
     */
    private void httpRequestPushUrl() {
        loginListener.showPopupWindow(getString(R.string.obtain_push_info));
        String url = "https://live.bilibili.com/liveact/getrtmp";
        LogUtils.d(TAG, "httpRequestPushUrl url:" + url);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONObject data = response.getJSONObject("data");
                        String rtmpUrl = data.getString("addr");
                        String rtmpCode = data.getString("code");
                        loginListener.updateRtmpUrl(rtmpUrl);
                        loginListener.updateRtmpCode(rtmpCode);
                        loginListener.success();
                    } else {
                        String msg = response.getString("msg");
                        loginListener.error(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("roomid", bRoomId);
        request.setParam(paramMap);
        request.setCookies(bCookiesMap);
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Passwords shorter than 88 characters are RSA-encrypted; longer ones are returned unchanged.
     * The PEM header and footer lines are stripped and the remaining newlines turned into carriage
     * returns before the key bytes go to RsaUtils. The plaintext is the hash followed by the
     * password. Any exception, including a null key, makes the result null.
     */
    private String encryptPassword(String password, KeyResult keyResult) {
        if (password.length() < 88) {
            try {
                String keyStr = keyResult.key
                        .replace("-----BEGIN PUBLIC KEY-----\n", "")
                        .replace("-----END PUBLIC KEY-----\n", "")
                        .replace("\n", "\r");

                String encryptPasswd = RsaUtils.encryptByPublicKey((keyResult.hash + password).getBytes("utf-8")
                        , keyStr.getBytes("utf-8"));
                password = encryptPasswd;
            } catch (Exception e) {
                e.printStackTrace();
                password = null;
            }
        }
        return password;
    }

    /**
     * Handles a 200 answer from dologin. The page's error text is sent to the host, then a new
     * captcha is requested because the old one cannot be reused after a failed attempt.
     */
    private void disposeLoginResult(String html) {
        if (loginListener == null) {
            return;
        }
        Document document = Jsoup.parse(html);
        // document.child(0) is the html element and its child(1) the body, so msg is all the body
        // text.
        String msg = document.child(0).child(1).text();
        String array[] = msg.split("，");
        // Keeps only the text before the first full-width comma: "A，B" splits into ["A", "B"], and
        // the substring of length 1 gives "A". Without that comma the whole text stays.
        msg = msg.substring(0, array[0].length());
        loginListener.error(msg);
        // This runs on the login worker thread, so the captcha refresh, which touches views, is
        // posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                httpRequestVerifyCode();
            }
        });
    }

    /**
     * Called from the login thread's catch blocks; reports a generic failure string and, like
     * disposeLoginResult, posts a captcha refresh to the main thread.
     */
    private void loginFail() {
        if (loginListener == null) {
            return;
        }
        loginListener.error(getString(R.string.login_fail));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                httpRequestVerifyCode();
            }
        });
    }

    /**
     * Holds the "hash" and "key" values from the getkey response for encryptPassword; toString is
     * used only for readable output.
     */
    private class KeyResult {
        public String hash;
        public String key;

        @Override
        public String toString() {
            return "KeyResult{" +
                    "hash='" + hash + '\'' +
                    ", key='" + key + '\'' +
                    '}';
        }
    }
}
