/*
 * Logs a user into a live-streaming site and collects the room's publish details for the hosting
 * activity. On start it restores any remembered credentials and fetches a captcha image. The login
 * button posts the credentials and the captcha answer, follows the redirect URL the server
 * returns, then loads the user's room page. The room page HTML is parsed for the RTMP push URL,
 * stream key and room address, which are handed to the listener. If the room is not yet open, the
 * fragment asks the server to open it and loads the page again. Cookies from every response build
 * up in one shared map, and later requests send that map back.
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
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomImageRequest;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.CustomStringRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.belnetix.livebox.utils.encrypt.Md5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlatformDouyuLogin extends Fragment {
    private final String TAG = PlatformDouyuLogin.class.getSimpleName();

    private ImageView imgDelUserName;
    private ImageView imgSeePasswd;
    private TextView txtAccount;
    private EditText editUserName;
    private EditText editPassword;
    private EditText editVerifyCode;
    private ImageView imgVerifyCode;
    private Button btnLogin;
    private CheckBox chBoxRemember;
    private WebView webView;

    /**
     * Host activity, set in onAttach and cleared in onDetach. Every network callback returns early
     * when it is null, so replies that arrive after detach do nothing.
     */
    private ILivePlatformLoginListener loginListener;

    /**
     * Cookie jar shared by all requests. Each response's cookies are merged in with putAll, so a
     * later value for the same name replaces the earlier one.
     */
    private Map<String, String> douyuCookiesMap = new HashMap<>();
    /**
     * Set only by the room-page cookie callback from the acf_ccn cookie, and read by startLive as
     * its "ctn" form parameter; it stays null if that cookie never arrived.
     */
    private String douyuCtn;
    private String douyuUid;
    private String douyuCode;

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to the username, password or captcha field re-checks whether login can be
            // enabled.
            updateLoginView();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement ILivePlatformLoginListener; any other context fails at attach
        // time rather than on the first callback.
        if (!(context instanceof ILivePlatformLoginListener)) {
            throw new IllegalStateException("must implements LivePlatformLoginListener!");
        } else {
            loginListener = (ILivePlatformLoginListener) context;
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
        View view = inflater.inflate(R.layout.fragment_live_platform_login, container, false);

        // 清空用户名
        imgDelUserName = (ImageView) view.findViewById(R.id.imgDelUserName);
        imgDelUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setText("");
            }
        });
        // 可查看密码
        imgSeePasswd = (ImageView) view.findViewById(R.id.imgSeePasswd);
        // Shows the password only while the eye icon is pressed: ACTION_DOWN switches to visible
        // text and ACTION_UP restores the masked class-plus-variation type.
        imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Returning true consumes the whole gesture, so the icon never also gets a click.
                return true;
            }
        });
        txtAccount = (TextView) view.findViewById(R.id.txtAccount);
        txtAccount.setText(R.string.login_in_douyu_account);
        // 用户名输入区
        editUserName = (EditText) view.findViewById(R.id.editUserName);
        editUserName.setHint(R.string.input_nickname);
        editUserName.addTextChangedListener(mTextWatcher);
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear-username icon appears only while the username field has focus.
                imgDelUserName.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // 密码输入区
        editPassword = (EditText) view.findViewById(R.id.editPassword);
        editPassword.addTextChangedListener(mTextWatcher);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                imgSeePasswd.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // 输入验证码的输入区域
        editVerifyCode = (EditText) view.findViewById(R.id.editVerifyCode);
        editVerifyCode.addTextChangedListener(mTextWatcher);
        // 验证码图片
        imgVerifyCode = (ImageView) view.findViewById(R.id.imgVerifyCode);
        imgVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the captcha image loads a new one; it also clears the typed answer.
                httpRequestVerifyCode(System.currentTimeMillis());
            }
        });
        // “登录”按钮
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are saved before the request is sent, so they are remembered whether
                // or not the login succeeds.
                savePlatformInfo(chBoxRemember.isChecked(), editUserName.getText().toString(), editPassword.getText().toString());
                httpRequestLoginCode(editUserName.getText().toString(), editPassword.getText().toString(), editVerifyCode.getText().toString());
            }
        });
        // 记住账号
        chBoxRemember = (CheckBox) view.findViewById(R.id.chBoxRemember);
        chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking only stores the false flag; the account and password saved earlier
                // stay in preferences, but readPlatformInfo ignores them while the flag is false.
                savePlatformInfo(isChecked, editUserName.getText().toString(), editPassword.getText().toString());
            }
        });
        webView = (WebView) view.findViewById(R.id.webView);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 获取平台保存的用户名和密码
        readPlatformInfo();

        // Runs after readPlatformInfo, so restored fields are in place before the captcha answer
        // is cleared and the button state re-checked.
        httpRequestVerifyCode(System.currentTimeMillis());
    }

    private void readPlatformInfo() {
        // Preferences are keyed by the host's platform id as a string, so each platform keeps its
        // own remembered account.
        String platformId = String.valueOf(loginListener.getPlatformId());
        if (SharedPrefUtils.getPlatformRememberAccount(platformId)) {
            editUserName.setText(SharedPrefUtils.getPlatformAccount(platformId));
            editPassword.setText(SharedPrefUtils.getPlatformPassword(platformId));
        }

        // If this changes the checkbox state, its listener fires and saves the just-restored
        // fields again.
        chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(platformId));
    }

    private void savePlatformInfo(boolean isRemember, String account, String password) {
        String platformId = String.valueOf(loginListener.getPlatformId());

        SharedPrefUtils.setPlatformRememberAccount(isRemember, platformId);
        if (isRemember) {
            SharedPrefUtils.setPlatformAccount(account, platformId);
            SharedPrefUtils.setPlatformPassword(password, platformId);
        }
    }

    /**
     * 更改登录框view状态
     */
    private void updateLoginView() {
        // Login is enabled only when all three fields are non-empty; for example, filled username
        // and password with an empty captcha leave it disabled.
        if (!editUserName.getText().toString().isEmpty()
                && !editPassword.getText().toString().isEmpty()
                && !editVerifyCode.getText().toString().isEmpty()) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    /**
     * Parses the room page. The js_start_show marker means the room is not live yet, so startLive
     * is triggered; otherwise the publish details are read and reported.
     */
    private void disposeHtml(String html) {
        LogUtils.d(TAG, "disposeHtml:" + html);
        Document doc = Jsoup.parse(html);

        if (doc.getElementById("js_start_show") != null) {
            loginListener.showPopupWindow(this.getString(R.string.live_is_not_open));

            // startLive success fetches the page again and returns here, so the cycle repeats
            // until the marker is gone or a request fails.
            startLive();
        } else {
            String rtmpVal = "";
            Element elementRtmp = doc.getElementById("rtmp_val");
            // A missing element leaves the value as an empty string, and jsoup's attr returns an
            // empty string for a missing attribute too.
            if (elementRtmp != null) {
                rtmpVal = elementRtmp.attr("value");
            }

            String rtmpUrl = "";
            elementRtmp = doc.getElementById("rtmp_url");
            if (elementRtmp != null) {
                rtmpUrl = elementRtmp.attr("value");
            }

            String liveUrl = "";
            // jsoup returns an empty Elements rather than null, and html() joins the inner HTML of
            // every match, which gives an empty string when nothing matches.
            Elements elements = doc.getElementsByClass("nowurl");
            if (elements != null) {
                liveUrl = elements.html();
            }

            // All three values are pushed before success(), so the host has them when it reacts to
            // success.
            loginListener.updateRtmpUrl(rtmpUrl);
            loginListener.updateRtmpCode(rtmpVal);
            loginListener.updatePlatformUrl(liveUrl);
            loginListener.success();

            System.out.println("直播间地址：" + liveUrl + ", 推流地址：" + rtmpUrl + "/" + rtmpVal);
        }

    }

    /**
     * Asks the server to open the room using the ctn value taken from the room-page cookie and the
     * current cookie jar.
     */
    private void startLive() {
        String url = "https://www.douyu.com/room/my/first_show";
        LogUtils.d(TAG, "startLive url:" + url);

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST
                , url
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    // Only an "error" field equal to 0 counts as opened; a missing field or any
                    // other number reports failure.
                    if (response.has("error") && response.getInt("error") == 0) {
                        loginListener.showPopupWindow(PlatformDouyuLogin.this.getString(R.string.live_open_success));

                        // Reloads the room page so disposeHtml can read the publish details now
                        // that the room is open.
                        httpRequestLiveInfo();
                    } else {
                        loginListener.error(PlatformDouyuLogin.this.getString(R.string.live_open_fail));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginListener.error(PlatformDouyuLogin.this.getString(R.string.live_open_fail));
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(PlatformDouyuLogin.this.getString(R.string.live_open_fail));
                // Only this network-failure path also hides the progress popup; the JSON failure
                // paths leave it to the host's error handling.
                loginListener.hidePopupWindow();
            }
        });

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("ctn", douyuCtn);
        jsonObjectRequest.setParam(paramMap);
        jsonObjectRequest.setCookies(douyuCookiesMap);
        jsonObjectRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Fetches a captcha image, shows it in imgVerifyCode and stores its cookies.
     */
    private void httpRequestVerifyCode(long timestamp) {
        // Clearing the answer triggers the text watcher, so the login button is disabled until a
        // new answer is typed.
        editVerifyCode.setText("");

        // The timestamp query parameter gives every fetch a distinct URL.
        String url = "https://passport.douyu.com/api/captcha?v=" + timestamp;
        LogUtils.d(TAG, "httpRequestVerifyCode url:" + url);

        CustomImageRequest request = new CustomImageRequest(url
                , new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                imgVerifyCode.setImageBitmap(response);
            }
        }
                , imgVerifyCode.getWidth()
                , imgVerifyCode.getHeight()
                , ImageView.ScaleType.FIT_XY
                , Bitmap.Config.RGB_565
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
                LogUtils.d(TAG, "httpRequestVerifyCode error:" + error.getMessage());
            }
        });

        // This request sends no cookies but keeps the ones it receives, and the login request
        // sends them back with the answer.
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * Builds the login request as a GET with query parameters and reports the result through
     * disposeLoginCodeResult.
     */
    private void httpRequestLoginCode(String username, String passwd, String verifyCode) {
        String url = "https://passport.douyu.com/iframe/login";
        String userName = "";
        try {
            // UTF-8 is always supported in Java, so the empty fallback is not expected to be used.
            userName = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url += "?username=" + userName;

        // Only an MD5 digest of the password is put in the query.
        url += "&password=" + Md5Utils.md5(passwd, false);

        // The captcha answer is appended as typed, without URL encoding.
        url += "&captcha_word=" + verifyCode;

        url += "&login_type=nickname";

        url += "&client_id=1";

        // 日志中隐藏密码
        LogUtils.d(TAG, "httpRequestLoginCode url:" + url.replaceAll("password=[^&]*", "password=***"));

        // This popup stays up through the later requests; their steps replace its text or end it
        // with error or success.
        loginListener.showPopupWindow(this.getString(R.string.logining_notice));

        CustomStringRequest stringRequest = new CustomStringRequest(url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loginListener == null) {
                    return;
                }
                try {
                    // The first and last characters of the body are dropped before the rest is
                    // parsed as a JSON object.
                    JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));

                    LogUtils.d(TAG, "httpRequestLoginCode response:" + jsonObject.toString(4));

                    disposeLoginCodeResult(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginListener.error(PlatformDouyuLogin.this.getString(R.string.login_fail));
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
                LogUtils.e(TAG, "httpRequestLoginCode:" + error.getMessage());
            }
        });
        stringRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);
            }
        });
        // Sends the captcha cookies so the server can match the answer to the image that was
        // shown.
        stringRequest.setCookies(douyuCookiesMap);
        VolleyUtil.getRequestQueue().add(stringRequest);
    }

    /**
     * Follows the redirect URL from a successful login. The body is ignored, and success is judged
     * only by the request completing and its cookies being merged.
     */
    private void httpRequestLogin(String url) {
        LogUtils.d(TAG, "httpRequestLogin url:" + url);

        CustomStringRequest stringRequest = new CustomStringRequest(url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loginListener == null) {
                    return;
                }
                // The session cookies from this redirect are now in the jar, so the room page can
                // be requested as the logged-in user.
                httpRequestLiveInfo();
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        stringRequest.setCookies(douyuCookiesMap);
        stringRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(stringRequest);
    }

    /**
     * Alternate login step that builds its URL from a code and a uid. Unlike the one-argument
     * overload, it sends no stored cookies and only collects new ones.
     */
    private void httpRequestLogin(String code, String uid) {
        String url = "https://www.douyu.com/api/passport/login";
        url += "?code=" + code;
        url += "&uid=" + uid;
        LogUtils.d(TAG, "httpRequestLogin url:" + url);

        CustomStringRequest stringRequest = new CustomStringRequest(url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loginListener == null) {
                    return;
                }
                httpRequestLiveInfo();
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(error.getMessage());
            }
        });
        stringRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(stringRequest);
    }

    private void httpRequestLiveInfo() {
        // Called from callbacks that have already checked loginListener for null.
        loginListener.showPopupWindow(this.getString(R.string.obtain_info));

        // The current time in the query makes each room-page URL different.
        String url = "https://www.douyu.com/room/my?" + System.currentTimeMillis();
        LogUtils.d(TAG, "httpRequestLiveInfo url:" + url);

        CustomStringRequest stringRequest = new CustomStringRequest(url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loginListener == null) {
                    return;
                }
                disposeHtml(response);
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loginListener == null) {
                    return;
                }
                loginListener.error(PlatformDouyuLogin.this.getString(R.string.obtain_info_fail));
            }
        });
        stringRequest.setCookies(douyuCookiesMap);
        stringRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                douyuCookiesMap.putAll(cookiesMap);

                // For example, an acf_ccn value of twelve characters leaves its last four as
                // douyuCtn; a value shorter than eight characters makes substring throw.
                if (cookiesMap.containsKey("acf_ccn")) {
                    String ctn = cookiesMap.get("acf_ccn");
                    douyuCtn = ctn.substring(8, ctn.length());
                    System.out.println("douyuCtn:" + douyuCtn);
                }
            }
        });
        VolleyUtil.getRequestQueue().add(stringRequest);
    }

    /**
     * Handles the login reply. A missing "error" field does nothing and leaves the popup showing.
     */
    private void disposeLoginCodeResult(JSONObject jsonObject) {
        if (jsonObject.has("error")) {
            try {
                // Success needs both error 0 and a data.url; without the url, nothing more
                // happens.
                if (jsonObject.getInt("error") == 0) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    if (dataJson.has("url")) {
                        String url = dataJson.getString("url");
                        url = url.substring(url.indexOf("www"));
                        url = "https://" + url;
                        httpRequestLogin(url);
                    }
                } else {
                    // A rejected login loads a fresh captcha, because the old answer is no longer
                    // used, and then reports the server's msg.
                    httpRequestVerifyCode(System.currentTimeMillis());

                    loginListener.error(jsonObject.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed success data also resets the captcha and hides the popup without
                // reporting an error.
                httpRequestVerifyCode(System.currentTimeMillis());
                loginListener.hidePopupWindow();
            }
        }
    }
}
