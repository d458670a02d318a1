/*
 * Logs in to a live-streaming account through a chain of HTTP calls and hands the resulting
 * streaming addresses to the host activity, which must implement ILivePlatformLoginListener. After
 * the view is built, saved credentials are restored, a captcha image is fetched and the cookies
 * from that response are kept in leCookiesMap, and a default RTMP URL is reported. Pressing login
 * checks the captcha, then posts the credentials with those cookies and parses the HTML reply. On
 * success it fetches the account id and key, then creates a live event, passes its security step,
 * reads the push address and reads the play page, each step started from the previous step's
 * success callback. Callbacks that use the listener return early once the fragment has been
 * detached.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLeCloudEventCreate;
import com.belnetix.livebox.http.HttpLeCloudPlayInfo;
import com.belnetix.livebox.http.HttpLeCloudPushInfo;
import com.belnetix.livebox.http.HttpLeCloudSecurity;
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomImageRequest;
import com.belnetix.livebox.utils.CustomJsonObjectRequest;
import com.belnetix.livebox.utils.CustomStringRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PlatformLeCloudLogin extends Fragment {
    private final String TAG = PlatformLeCloudLogin.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach. Volley requests still complete after detach, so the
     * callbacks test this field for null before touching the host or calling getString.
     */
    private ILivePlatformLoginListener loginListener;

    private ImageView imgDelUserName;
    private ImageView imgSeePasswd;
    private TextView txtAccount;
    private EditText editUserName;
    private EditText editPassword;
    private EditText editVerifyCode;
    private ImageView imgVerifyCode;
    private Button btnLogin;
    private CheckBox chBoxRemember;

    /**
     * Filled from the user-info JSON ("id"). It is passed, together with leSecretKey, to every
     * later request in the event chain, so those requests must not start before
     * httpRequestUserInfo succeeds.
     */
    private int leId;
    private String leSecretKey;
    /**
     * Set in the event-create success callback, then read by the security success callback to
     * request the push info.
     */
    private String leActivityId;

    /**
     * Reported to the host in onActivityCreated as a starting value. It is replaced only if the
     * push info arrives with a '/' after the first character.
     */
    private final String RTMP_URL = "rtmp://w.gslb.lecloud.com/live";
    /**
     * http请求访问验证码时，会生成一个数据，便于后面的的校验
     * */
    private Map<String, String> leCookiesMap = new HashMap<String, String>();

    /**
     * Fails fast with IllegalStateException when the host does not implement the listener, so
     * every later use of loginListener can assume the right type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ILivePlatformLoginListener){
            loginListener = (ILivePlatformLoginListener)context;
        }else {
            throw new IllegalStateException("must implements LivePlatformLoginListener!");
        }
    }

    /**
     * Nulling the listener here is the signal that all pending network callbacks check before
     * acting.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    /**
     * The click, touch and focus listeners refer to fields such as editUserName and chBoxRemember
     * that are assigned later in this method. This works because those listeners only run on user
     * events, after every findViewById call has finished. mTextWatcher is a field initializer, so
     * it already exists when it is attached.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_platform_login,container,false);

        imgDelUserName = rootView.findViewById(R.id.imgDelUserName);
        //点击ImageView清空文本框
        imgDelUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editUserName.setText("");
            }
        });

        imgSeePasswd = rootView.findViewById(R.id.imgSeePasswd);
        //手指按住ImageView则会显示密码文本，手指松开则隐藏密码文本
        imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // On press the input type becomes the visible-password variation, and on
                    // release it returns to class text with the password variation. Returning true
                    // consumes the gesture so that this listener also receives the matching
                    // ACTION_UP.
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                return true;
            }
        });

        //动态设置标题
        txtAccount = rootView.findViewById(R.id.txtAccount);
        txtAccount.setText(R.string.login_in_lecloud_account);

        editUserName = rootView.findViewById(R.id.editUserName);
        editUserName.setHint(R.string.input_email);
        //动态判断：用户名、密码及 验证码都不为空才让“登录”按钮有效
        editUserName.addTextChangedListener(mTextWatcher);
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //只有用户名获得焦点时，图标才会显示
                imgDelUserName.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        editPassword = rootView.findViewById(R.id.editPassword);
        //动态判断：用户名、密码及 验证码都不为空才让“登录”按钮有效
        editPassword.addTextChangedListener(mTextWatcher);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //只有密码获得焦点时，图标才会显示
                imgSeePasswd.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        editVerifyCode = rootView.findViewById(R.id.editVerifyCode);
        //动态判断：用户名、密码及 验证码都不为空才让“登录”按钮有效
        editVerifyCode.addTextChangedListener(mTextWatcher);

        imgVerifyCode = rootView.findViewById(R.id.imgVerifyCode);
        imgVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新获取验证码
                httpRequestVerifyCode();
            }
        });

        btnLogin = rootView.findViewById(R.id.btnLogin);
        // The preferences are written first and only then is the captcha check started. The login
        // POST itself is sent only if the server answers the check with "ok".
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存平台参数信息
                savePlatformInfo(chBoxRemember.isChecked(),
                        editUserName.getText().toString(),
                        editPassword.getText().toString());

                //校验验证码是否正确
                httpRequestCaptchaVerify(editVerifyCode.getText().toString());
            }
        });

        chBoxRemember = rootView.findViewById(R.id.chBoxRemember);
        // Each toggle immediately stores the flag. When checked, it also stores the current field
        // text. Unchecking stores false but leaves any previously saved account and password in
        // the preferences.
        chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePlatformInfo(isChecked,
                        editUserName.getText().toString(),
                        editPassword.getText().toString());
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These steps need the views created in onCreateView, which has already run by this
        // callback. They restore the saved fields, request the first captcha, then report the
        // default RTMP_URL to the host.
        rereadPlatformInfo();

        //获取验证码
        httpRequestVerifyCode();

        //更新RTMP的URL
        loginListener.updateRtmpUrl(RTMP_URL);
    }

    /**
     * 重新读取平台的相关信息
     * */
    private void rereadPlatformInfo() {
        // The host's platform id, as a string, is the key for every stored preference, so each
        // platform keeps its own remember flag and credentials.
        String platformId = String.valueOf(loginListener.getPlatformId());
        // The fields are filled only when the remember flag is true, while the checkbox is set
        // either way. Setting the text fires mTextWatcher. If setChecked changes the box's state,
        // its listener runs savePlatformInfo with the values just restored.
        if(SharedPrefUtils.getPlatformRememberAccount(platformId)){
            editUserName.setText(SharedPrefUtils.getPlatformAccount(platformId));
            editPassword.setText(SharedPrefUtils.getPlatformPassword(platformId));
        }
        chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(platformId));
    }

    /**
     * 保存平台相关信息
     * */
    private void savePlatformInfo(boolean isRemember, String account, String password) {
        String platformId = String.valueOf(loginListener.getPlatformId());
        SharedPrefUtils.setPlatformRememberAccount(isRemember, platformId);
        //记住密码时才保存账号和密码
        if (isRemember) {
            SharedPrefUtils.setPlatformAccount(account, platformId);
            SharedPrefUtils.setPlatformPassword(password, platformId);
        }
    }

    /**
     * 校验登录输入框的输入情况
     * */
    private void updateLoginView() {
        // The button is enabled only when all three fields are non-empty. Whitespace counts as
        // content, so a single space in each field enables it.
        String sUserName = editUserName.getText().toString();
        String sPassword = editPassword.getText().toString();
        String sVerifyCode = editVerifyCode.getText().toString();
        if (!sUserName.isEmpty() && !sPassword.isEmpty() && !sVerifyCode.isEmpty()) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

    /**
     * One watcher is shared by the user name, password and code fields. Any edit to any of them
     * re-evaluates the button through updateLoginView.
     */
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


    /**
     * http请求图片验证码
     * */
    private void httpRequestVerifyCode() {
        // Clearing the code field runs the watcher, which disables login until a code for the new
        // image is typed.
        editVerifyCode.setText("");

        //获取当前的时间
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zzzz");
        // The current time is formatted in the default locale and time zone and URL-encoded
        // because it contains spaces and colons. The value differs on each call, so every request
        // URL is distinct.
        String date = df.format(new Date());
        String url = "https://uc.lecloud.com/captcha/createCaptcha.do?date=" + Uri.encode(date);
        LogUtils.d(TAG, "httpRequestVerifyCode url:" + url);

        //通过Volley封装的类 进行图片请求
        CustomImageRequest request = new CustomImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        //请求的验证码成功，填充到ImageView控件中
                        imgVerifyCode.setImageBitmap(response);
                    }
                },
                imgVerifyCode.getWidth(), imgVerifyCode.getHeight(), ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are reported to the host only while attached. Unlike the error
                        // path, the success path sets the bitmap without any listener check.
                        if (loginListener == null) {
                            return;
                        }
                        loginListener.error(error.getMessage());
                        LogUtils.e(TAG, "httpRequestVerifyCode error:" + error.getMessage());
                    }
                });

        //保存cookie的相关信息
        request.setCookieListener(new ICookieListener() {
            @Override
            public void cookie(final Map<String, String> cookiesMap) {
                // putAll merges the captcha response's cookies into the shared map. Same-named
                // cookies from an earlier captcha are overwritten and others are kept. The check,
                // login and user-info requests all send this map.
                leCookiesMap.putAll(cookiesMap);
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * http请求验证码是否正确，错误提示"error"，正确提示"ok"
     * */
    private void httpRequestCaptchaVerify(final String captchaCode) {
        // The code goes into the query string, URL-encoded, and the request carries the cookies
        // collected with the captcha image so both belong to the same session.
        String url = "https://uc.lecloud.com/captcha/yzmCheck.do";

        //向yzmCheck.do发请求，校验验证码
        String param = "?captchaCode="+Uri.encode(captchaCode);
        url += param;

        LogUtils.d(TAG, "httpRequestCaptchaVerify url:" + url);

        //将cookie信息放入请求头中
        CustomStringRequest request = new CustomStringRequest(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (loginListener == null) {
                            return;
                        }
                        // Only a body exactly equal to "ok" continues to login. The user name and
                        // password are read again from the fields at this moment, not taken from
                        // the values saved on click. Any other body fetches a new captcha and
                        // reports a wrong code.
                        LogUtils.d(TAG, "httpRequestCaptchaVerify response:" + response);
                        //请求成功的话，验证码会返回ok
                        if (response.equals("ok")) {
                            //验证码是正确的，可以请求实际的命令
                            httpRequestLogin(editUserName.getText().toString(),
                                    editPassword.getText().toString(),
                                    captchaCode);
                        }
                        //请求错误的话，验证码会返回error
                        else {
                            //表示验证码错误，重新获取
                            httpRequestVerifyCode();

                            //提示用户输入的验证码错误
                            loginListener.error(getString(R.string.verify_code_is_wrong));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.e(TAG, "httpRequestCaptchaVerify error:" + error.getMessage());
                        loginListener.error(error.getMessage());
                        // A network failure also fetches a new captcha, which clears the typed
                        // code and disables the button.
                        httpRequestVerifyCode();
                    }
                });

        //设置cookie
        request.setCookies(leCookiesMap);
        // The cookies and parameters are attached before the request is queued.
        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * 携带Cookie信息发送登录请求
     * */
    private void httpRequestLogin(final String userName, final String password, final String captchaCode) {
        //携带着session信息提著用户名与密码信息向login.do发POST请求
        String url = "https://uc.lecloud.com/login.do";
        LogUtils.d(TAG, "httpRequestLogin url:" + url);
        // The popup shown here is replaced by later showPopupWindow calls as the chain advances.
        loginListener.showPopupWindow(getString(R.string.logining_notice));

        // This is a form POST with username, password and captchaCode plus the captcha cookies.
        // The reply is HTML, which disposeLoginResult inspects to pick the next step.
        CustomStringRequest request = new CustomStringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.more(TAG, "httpRequestLogin response:" + response);

                        //分析网络请求返回的内容是什么
                        disposeLoginResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loginListener == null) {
                            return;
                        }
                        LogUtils.e(TAG, "httpRequestLogin error:" + error.getMessage());
                        loginListener.error(error.getMessage());
                    }
                });

        //设置cookie信息，并设置参数
        request.setCookies(leCookiesMap);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("username", userName);
        paramMap.put("password", password);
        paramMap.put("captchaCode", captchaCode);
        request.setParam(paramMap);

        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * 登录乐视云账号成功后，需要进一步获取到相关的用户信息
     * 将cookie设置到请求头，返回的结果是JSON格式，包含账号ID(id)和用户密钥(userKey)
     * */
    private void httpRequestUserInfo() {
        // This is a GET with a time-stamped URL, like the captcha request, carrying the same
        // cookie map. The reply is read as JSON.
        loginListener.showPopupWindow(getString(R.string.obtain_info));

        //获取当前的时间
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss zzzz");
        String date = df.format(new Date());
        String url = "https://uc.lecloud.com/user/searchCurrentUser.do?date=" + Uri.encode(date);
        LogUtils.d(TAG, "httpRequestUserInfo url:" + url);

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loginListener == null) {
                            return;
                        }
                        try {
                            LogUtils.d(TAG, "httpRequestUserInfo response has id:" + response.has("id"));
                            // A reply with "id" stores the id and "userKey" and starts event
                            // creation. A non-integer id or a missing userKey throws
                            // JSONException, which is only printed, so the chain stops there.
                            if (response.has("id")) {
                                loginListener.showPopupWindow(getString(R.string.create_live_event));
                                //乐视云的 账号ID + 用户密钥
                                leId = response.getInt("id");
                                leSecretKey = response.getString("userKey");
                                //发起创建活动
                                httpRequestEventCreate();
                            }
                            //请求获取失败
                            else {
                                // The progress popup is hidden before the failure message is shown
                                // in a new popup.
                                loginListener.hidePopupWindow();
                                loginListener.showPopupWindow(getString(R.string.obtain_info_fail));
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
                        LogUtils.e(TAG, "httpRequestUserInfo error:" + error.getMessage());
                        loginListener.error(error.getMessage());
                    }
                });

        //设置cookie
        request.setCookies(leCookiesMap);

        VolleyUtil.getRequestQueue().add(request);
    }

    /**
     * 乐视直播通过发起创建直播活动来获取对应的链接
     * */
    private void httpRequestEventCreate() {
        loginListener.showPopupWindow(getString(R.string.create_live_event));

        // Event creation, security, push info and play info are each built with leId and
        // leSecretKey. Each is started from the previous one's success callback, so their order is
        // fixed and a failure at any step ends the chain with listener.error.
        final HttpLeCloudEventCreate volley = new HttpLeCloudEventCreate(getContext(), leId, leSecretKey);
        volley.setParam("直播活动");
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                if (loginListener == null) {
                    return;
                }
                //获取活动的id
                leActivityId = volley.getActivityId();
                httpRequestSecurity(leActivityId);
            }

            @Override
            public void error(String result) {
                if (loginListener == null) {
                    return;
                }
                LogUtils.e(TAG, "httpRequestEventCreate:" + result);
                loginListener.error(result);
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    /**
     * 乐视云直播活动的安全验证
     * */
    private void httpRequestSecurity(final String activityId) {
        final HttpLeCloudSecurity volley = new HttpLeCloudSecurity(getContext(), leId, leSecretKey);
        volley.setParam(activityId);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                if (loginListener == null) {
                    return;
                }
                // The field leActivityId is passed here, not the parameter. The two hold the same
                // value because the field is set just before httpRequestSecurity is called.
                httpRequestPushInfo(leActivityId);
            }

            @Override
            public void error(String result) {
                if (loginListener == null) {
                    return;
                }
                LogUtils.e(TAG, "httpRequestSecurity:" + result);
                loginListener.error(result);
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    /**
     * 请求对应的推流地址
     * */
    private void httpRequestPushInfo(final String activityId) {
        final HttpLeCloudPushInfo volley = new HttpLeCloudPushInfo(getContext(), leId, leSecretKey);
        volley.setParam(activityId);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                if (loginListener == null) {
                    return;
                }
                String pushUrl = volley.getPushUrl();

                //将推流的地址在最后一个"/"处拆分，得到两部分：RTMP的URL和RTMP的编码
                int index = pushUrl.lastIndexOf("/");
                if (index > 0) {
                    //rtmp的URL
                    loginListener.updateRtmpUrl(pushUrl.substring(0, index));
                    //rtmp的编码
                    loginListener.updateRtmpCode(pushUrl.substring(index+1, pushUrl.length()));
                }

                // The play page is requested whether or not the split happened.
                httpRequestPlayInfo(activityId);
            }

            @Override
            public void error(String result) {
                if (loginListener == null) {
                    return;
                }
                LogUtils.e("httpRequestPushInfo:" + result);
                loginListener.error(result);
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    /**
     * 请求活动的播放页面
     * */
    private void httpRequestPlayInfo(final String activityId) {
        final HttpLeCloudPlayInfo volley = new HttpLeCloudPlayInfo(getContext(), leId, leSecretKey);
        volley.setParam(activityId);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                if (loginListener == null) {
                    return;
                }
                // The play-page URL is reported before success, so the host has every value when
                // success is called.
                loginListener.updatePlatformUrl(volley.getPlayPageUrl());
                loginListener.success();
            }

            @Override
            public void error(String result) {
                if (loginListener == null) {
                    return;
                }
                LogUtils.e("httpRequestPlayInfo:" + result);
                loginListener.error(result);
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    /**
     * 分析登录返回的结果
     * */
    private void disposeLoginResult(String result) {
        // An element with class bg-gray marks a logged-in page and continues to user info. Class
        // sm-img marks the login page returned on failure. If neither is present, nothing more
        // happens: no error is reported and the current popup stays.
        Document doc = Jsoup.parse(result);
        //登录成功，返回值中有class为bg-gray的元素
        if (!doc.getElementsByClass("bg-gray").isEmpty()) {
            loginListener.showPopupWindow(getString(R.string.login_success));
            LogUtils.d(TAG, "登录成功");
            //发送HTTP请求获取用户信息(searchCurrentUser.do),并携带cookie的信息
            httpRequestUserInfo();
        }
        /**
         * 登陆失败时返回登陆页面，错误码和错误信息在id为errorCode和error的元素的value属性中
         * */
        else if (!doc.getElementsByClass("sm-img").isEmpty()) {
            // errorCode only chooses a log line. The text shown to the user comes from the value
            // attribute of the element with id error.
            if (doc.getElementById("errorCode").attr("value").equals("1002")) {
                LogUtils.w(TAG, "用户不存在");
            } else if (doc.getElementById("errorCode").attr("value").equals("1005")) {
                LogUtils.w(TAG, "账户或密码错误");
            }

            String error = doc.getElementById("error").attr("value");
            LogUtils.w(TAG, error);
            loginListener.error(error);

            //登录失败，重新获取验证码
            httpRequestVerifyCode();
        }
    }
}
