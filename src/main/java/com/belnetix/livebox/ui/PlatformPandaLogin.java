/*
 * Drives a multi-step login to a live-streaming site and, once logged in, reads the stream push
 * address, stream key and channel link from the site's settings page, then hands them to the
 * hosting activity. The fragment's views collect an account and password, which can be remembered
 * per platform id through SharedPrefUtils. A login click fetches an AES key, posts the account
 * with the key-encrypted password, then loads the settings page. If that page shows streaming as
 * off, the code fetches a token, switches streaming on and loads the page again. Cookies from the
 * first two responses collect in mCookiesMap and go with later requests, while progress and errors
 * go to the host through ILivePlatformLoginListener, whose callbacks stop early once it is null.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;
import com.belnetix.livebox.utils.encrypt.Encryption;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The host activity must implement ILivePlatformLoginListener. It supplies the platform id used as
 * the preference key and receives progress text, errors and the three results.
 */
public class PlatformPandaLogin extends Fragment {
    private final String TAG = PlatformPandaLogin.class.getSimpleName();

    private TextView txtAccount;
    private EditText editUserName;
    private EditText editPassword;
    private EditText editVerifyCode;
    private LinearLayout lyVerifyCode;
    private ImageView imgDelUserName;
    private ImageView imgSeePasswd;
    private ImageView imgVerifyCode;
    private Button btnLogin;
    private CheckBox chBoxRemember;
    private ILivePlatformLoginListener loginListener;

    /**
     * Cookies from the AES-key and login responses are merged in here with putAll, so a repeated
     * key keeps the newest value. Each value is stored as name=value text, which
     * httpRequestSettingRoom splits apart on a background thread.
     */
    private Map<String, String> mCookiesMap = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        System.out.println("onAttach");
        // Throws at attach time if the host lacks the listener, because readPlatformInfo and the
        // request callbacks all call into it.
        if (context instanceof ILivePlatformLoginListener) {
            loginListener = (ILivePlatformLoginListener) context;
            return;
        }

        throw new IllegalStateException("must implements LivePlatformLoginListener!");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        System.out.println("onDetach");
        // Once the listener is cleared, request callbacks that are still in flight see null and
        // return before touching the host.
        loginListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_platform_login, container, false);
        imgDelUserName = (ImageView) view.findViewById(R.id.imgDelUserName);
        imgDelUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setText("");
            }
        });
        imgSeePasswd = (ImageView) view.findViewById(R.id.imgSeePasswd);
        imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding the eye icon shows the password. ACTION_DOWN switches to visible text,
                // and ACTION_UP restores the masked class-plus-variation type. Returning true
                // consumes the gesture, so the UP event also arrives here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                return true;
            }
        });

        txtAccount = (TextView) view.findViewById(R.id.txtAccount);
        txtAccount.setText(R.string.login_in_panda_account);
        editUserName = (EditText) view.findViewById(R.id.editUserName);
        editUserName.setHint(R.string.input_phone);
        editUserName.addTextChangedListener(mTextWatcher);
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon shows only while the account field has focus. The eye icon below
                // follows the password field the same way.
                imgDelUserName.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        editPassword = (EditText) view.findViewById(R.id.editPassword);
        editPassword.addTextChangedListener(mTextWatcher);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                imgSeePasswd.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        editVerifyCode = (EditText) view.findViewById(R.id.editVerifyCode);
        editVerifyCode.addTextChangedListener(mTextWatcher);

        imgVerifyCode = (ImageView) view.findViewById(R.id.imgVerifyCode);
        imgVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        lyVerifyCode = (LinearLayout) view.findViewById(R.id.lyVerifyCode);
        // The verification-code row starts hidden, and nothing in this fragment makes it visible.
        lyVerifyCode.setVisibility(View.GONE);

        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remember choice and current fields are saved before the network chain
                // starts, so they are stored whether or not the login then succeeds.
                savePlatformInfo(chBoxRemember.isChecked(),
                        editUserName.getText().toString(),
                        editPassword.getText().toString());
                httpRequestAesKey(editUserName.getText().toString(), editPassword.getText().toString());
            }
        });

        chBoxRemember = (CheckBox) view.findViewById(R.id.chBoxRemember);
        chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the box saves at once. Unchecking only stores a false flag and leaves
                // the old account and password in place, which readPlatformInfo then ignores.
                savePlatformInfo(isChecked,
                        editUserName.getText().toString(),
                        editPassword.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach and onCreateView, so both loginListener and the views exist when
        // saved values are loaded. The setText calls also fire mTextWatcher, which refreshes the
        // login button.
        readPlatformInfo();
    }

    private void readPlatformInfo() {
        // The platform id, as text, is the preference key, so each platform keeps its own account,
        // password and flag.
        String key = String.valueOf(loginListener.getPlatformId());
        if (SharedPrefUtils.getPlatformRememberAccount(key)) {
            editUserName.setText(SharedPrefUtils.getPlatformAccount(key));
            editPassword.setText(SharedPrefUtils.getPlatformPassword(key));
        }
        // If this changes the box's state, its change listener fires and saves the just-loaded
        // values again. If the box is already in the requested state, nothing fires.
        chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(key));
    }

    private void savePlatformInfo(boolean remember, String userName, String password) {
        String key = String.valueOf(loginListener.getPlatformId());
        SharedPrefUtils.setPlatformRememberAccount(remember, key);
        // Account and password are written only when remembering; the flag is written in both
        // cases.
        if (remember) {
            SharedPrefUtils.setPlatformAccount(userName, key);
            SharedPrefUtils.setPlatformPassword(password, key);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The button state is re-checked on every edit of any watched field. The
            // verification-code field is watched too, but it does not affect the result.
            updateLoginView();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void updateLoginView() {
        // Login is enabled only when neither account nor password is empty. For example, any
        // account with a blank password disables the button.
        if (!editUserName.getText().toString().isEmpty() && !editPassword.getText().toString().isEmpty()) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    /**
     * 第一步，获取AesKey
     *
     * @param user   登录的账户
     * @param passwd 登录的密码
     */
    private void httpRequestAesKey(final String user, final String passwd) {
        // Shows a progress popup; later steps replace its text, and failures are reported through
        // error().
        loginListener.showPopupWindow(getString(R.string.logining_notice));

        // 获取的AesKey值
        String requestUrl = "https://u.panda.tv/ajax_aeskey";
        // Appends "?_" plus the current millisecond count so that each request URL differs from
        // the last.
        requestUrl += "?_" + System.currentTimeMillis();
        LogUtils.d(TAG, "httpRequestAesKey request:" + requestUrl);

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.d(TAG, "httpRequestAesKey response:" + response);
                        try {
                            int errno = response.getInt("errno");
                            // An errno of 0 means the key is in data, and step two begins. Any
                            // other value passes errmsg to the host. A JSONException is only
                            // printed, so the host gets no error in that case.
                            if (errno == 0) {
                                // 第二步，利用AesKey对密码进行加密，再请求登陆
                                String aesKey = response.getString("data");
                                httpRequestLogin(user, passwd, aesKey);
                            } else {
                                loginListener.error(response.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.e(TAG, "httpRequestAesKey response:" + error.getMessage());
                        // Network or HTTP failures pass Volley's message to the host as the error
                        // text.
                        loginListener.error(error.getMessage());
                    }
                });

        // 获取返回的Cookie
        jsonObjectRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                // Cookies set by this response are merged into mCookiesMap, so the login POST can
                // send them back.
                mCookiesMap.putAll(cookiesMap);
            }
        });
        // Queuing returns at once; the listeners above run later when the response arrives.
        VolleyUtil.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 第二步，利用Aes Key去对用户的登录信息进行加密
     *
     * @param user   登录的账户
     * @param passwd 用于加密
     * @param aesKey 用于加密
     */
    private void httpRequestLogin(final String user, final String passwd, final String aesKey) {
        String requestUrl = "https://u.panda.tv/ajax_login";
        LogUtils.d(TAG, "httpRequestLogin request:" + requestUrl);

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST,
                requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.d(TAG, "httpRequestLogin response:" + response);
                        try {
                            int errno = response.getInt("errno");
                            // On success the popup text changes and the settings-page check
                            // starts, which sends the cookies held in mCookiesMap.
                            if (errno == 0) {
                                // 第三步，查看是否已设置房间
                                loginListener.showPopupWindow(getString(R.string.login_success));
                                httpRequestSettingRoom();
                            } else {
                                loginListener.error(response.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.e(TAG, "httpRequestLogin response:" + error.getMessage());
                        loginListener.error(error.getMessage());
                    }
                });

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("account", user);

        try {
            // The password is encrypted with the key the server just issued. If encryption throws,
            // the exception is printed and the POST carries only the account.
            String encryptedPasswd = Encryption.encrypt(passwd, aesKey);
            paramMap.put("password", encryptedPasswd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        jsonObjectRequest.setParam(paramMap);

        // Sends the cookies gathered with the AES key, then merges in any new ones this response
        // sets.
        jsonObjectRequest.setCookies(mCookiesMap);
        jsonObjectRequest.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(Map<String, String> cookiesMap) {
                mCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 第三步，查看是否已开设直播房间
     */
    private void httpRequestSettingRoom() {
        String requestUrl = "https://www.panda.tv/setting";
        LogUtils.d(TAG, "httpRequestSettingRoom request:" + requestUrl);

        // Jsoup's get() does blocking network I/O, so the page is fetched on a new thread.
        // disposeRequestSetting and the listener calls it makes also run on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramMap = new HashMap<>();
                Iterator<String> iterator = mCookiesMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each stored value is split at its first '=' only. For example, "sid=a=b"
                    // becomes name "sid" and value "a=b". The map's own keys are not used as
                    // cookie names.
                    String[] valueString = mCookiesMap.get(key).split("=", 2);
                    paramMap.put(valueString[0], valueString[1]);
                }

                Document document = null;
                try {
                    document = Jsoup.connect("https://www.panda.tv/setting").cookies(paramMap).get();
                    // The listener is checked after the blocking fetch because the fragment may
                    // have detached while it ran.
                    if (loginListener == null) {
                        return;
                    }
                    disposeRequestSetting(document);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network failures of the page fetch reach the host only if it is still
                    // attached.
                    if (loginListener != null) {
                        loginListener.error(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 第四步，刷新token
     */
    private void httpRequestGetMyInfo() {
        String requestUrl = "https://panda.tv/ajax_get_myinfo";
        // As in httpRequestAesKey, the millisecond timestamp makes each URL distinct.
        requestUrl += "?_=" + System.currentTimeMillis();
        LogUtils.d(TAG, "httpRequestGetMyInfo request:" + requestUrl);

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loginListener == null) {
                            return;
                        }
                        try {
                            int errno = response.getInt("errno");
                            if (errno == 0) {
                                // The fresh token sits at data.token. It is passed on with status
                                // 2 to switch streaming on, and a malformed body is reported as an
                                // error here, unlike in the first two steps.
                                String token = response.getJSONObject("data").getString("token");

                                // 第五步，开启直播
                                httpRequestLiveSet(token, 2);
                            } else {
                                loginListener.error(response.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loginListener.error(e.getMessage());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        loginListener.error(error.getMessage());
                    }
                });

        // 添加Http请求头Cookie
        jsonObjectRequest.setCookies(mCookiesMap);
        // Cookies from the login steps go with this request; nothing is collected from its
        // response.
        VolleyUtil.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * 第五步，开启推流
     *
     * @param token  开启直播所需要的token
     * @param status 是否开启直播的状态
     */
    private void httpRequestLiveSet(String token, int status) {
        String requestUrl = "https://www.panda.tv/live_status_set";
        LogUtils.d(TAG, "httpRequestLiveSet request:" + requestUrl);

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST,
                requestUrl,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loginListener == null) {
                            return;
                        }
                        try {
                            int errno = response.getInt("errno");
                            // On success the settings page is loaded and judged again. If the
                            // close-live button is still hidden, the token and live-set steps run
                            // once more.
                            if (errno == 0) {
                                // 第六步，请求已开启的直播信息
                                httpRequestSettingRoom();
                            } else {
                                loginListener.error(response.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loginListener.error(e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        loginListener.error(error.getMessage());
                    }
                });

        // 添加Http请求头Cookie
        jsonObjectRequest.setCookies(mCookiesMap);

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("token", token);
        // Both values travel as form text, so status 2 is sent as "2".
        paramMap.put("status", String.valueOf(status));
        jsonObjectRequest.setParam(paramMap);
        VolleyUtil.getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Receives the parsed settings page from httpRequestSettingRoom's background thread. The
     * inline style of the close-live button decides the branch: exactly "display:none;" means
     * streaming is off, and any other value means it is on. If the element is missing, the host is
     * told nothing.
     */
    private void disposeRequestSetting(Document document) {
        final Element close_live_btn = document.getElementById("close-live-btn");
        if (close_live_btn != null) {
            if (close_live_btn.attr("style") != null && close_live_btn.attr("style").equals("display:none;")) {
                LogUtils.d(TAG, "直播未开启");

                // 第四步，如果直播页面未开启，就需要刷新token，拿到token再开启直播
                httpRequestGetMyInfo();
            } else {
                LogUtils.d(TAG, "直播已开启");
                loginListener.showPopupWindow(getString(R.string.obtain_info));

                // The stream address and key are the value attributes of the rtmp-address and
                // live-code elements, and they are handed to the host before success().
                final String rtmpUrl = document.getElementById("rtmp-address").attr("value");
                final String rtmpCode = document.getElementById("live-code").attr("value");
                loginListener.updateRtmpUrl(rtmpUrl);
                loginListener.updateRtmpCode(rtmpCode);

                Elements domains = document.getElementsByClass("domain-link");
                // The channel link is the inner HTML of the first child of the first domain-link
                // element.
                final String platformUrl = domains.get(0).child(0).html();
                loginListener.updatePlatformUrl(platformUrl);
                // success() is signalled only after all three values have been delivered to the
                // host.
                loginListener.success();

                LogUtils.d(TAG, "rtmpUrl:" + rtmpUrl);
                LogUtils.d(TAG, "rtmpCode:" + rtmpCode);
                LogUtils.d(TAG, "platformUrl:" + platformUrl);
            }
        }
    }
}
