/*
 * Hosts a platform login form in a fragment whose host activity must implement
 * ILivePlatformLoginListener, which supplies the platform id and receives a fixed RTMP push
 * address. Once the activity is created, saved credentials are restored from SharedPrefUtils under
 * that platform id. The login page is then fetched, and its response triggers a captcha image
 * download. Cookies from both responses are merged into one shared map that the captcha request
 * sends back. One text watcher on the three inputs enables the login button only while all of them
 * are non-empty.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetix.livebox.R;
import com.belnetix.livebox.interfaces.ICookieListener;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.CustomImageRequest;
import com.belnetix.livebox.utils.CustomStringRequest;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

public class PlatformZhanqiLogin extends Fragment {
  private final String TAG = PlatformZhanqiLogin.class.getSimpleName();
  /**
   * Sent to the host through updateRtmpUrl each time onActivityCreated runs.
   */
  private final String RTMP_URL = "rtmp://livesrc.baofengcloud.com/bfclive";

  /**
   * Set in onAttach and cleared in onDetach, so readPlatformInfo, savePlatformInfo and
   * onActivityCreated rely on the fragment being attached when they run.
   */
  private ILivePlatformLoginListener loginListener;

  private WebView webView;

  private ImageView imgDelUserName;
  private EditText editUserName;
  private ImageView imgSeePasswd;
  private EditText editPassword;
  private TextView txtAccount;
  private EditText editVerifyCode;
  private ImageView imgVerifyCode;
  private Button btnLogin;
  private CheckBox chBoxRemember;

  /**
   * Session cookies gathered from the login-page and captcha responses. putAll replaces a value
   * when a later response sends the same cookie name and keeps all other names. The map is passed
   * to every captcha request.
   */
  private Map<String, String> bCookiesMap = new HashMap<>();

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Failing fast here lets later uses of loginListener skip a null check while attached; a host
    // that does not implement the interface crashes as soon as the fragment is attached.
    if(context instanceof ILivePlatformLoginListener) {
      loginListener = (ILivePlatformLoginListener)context;
    }else {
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
    View rootView = inflater.inflate(R.layout.fragment_live_platform_login, container, false);

    webView = (WebView) rootView.findViewById(R.id.webView);

    imgDelUserName = (ImageView) rootView.findViewById(R.id.imgDelUserName);
    imgDelUserName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editUserName.setText("");
      }
    });

    imgSeePasswd = (ImageView) rootView.findViewById(R.id.imgSeePasswd);
    imgSeePasswd.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Pressing the eye icon shows the password and lifting the finger masks it again.
        // Returning true consumes the gesture so that the view goes on to receive the matching
        // ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          editPassword.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }else if (event.getAction() == MotionEvent.ACTION_UP) {
          editPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return true;
      }
    });

    txtAccount = (TextView) rootView.findViewById(R.id.txtAccount);
    txtAccount.setText(R.string.login_in_zhanqi_account);
    editUserName = (EditText) rootView.findViewById(R.id.editUserName);
    editUserName.setHint(R.string.input_phone_or_email);
    editUserName.addTextChangedListener(mTextWatcher);
    editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The clear icon is visible only while the user name field has focus, and the eye icon
        // below follows the same rule for the password field.
        if(hasFocus) {
          imgDelUserName.setVisibility(View.VISIBLE);
        }else {
          imgDelUserName.setVisibility(View.INVISIBLE);
        }
      }
    });
    editPassword = (EditText) rootView.findViewById(R.id.editPassword);
    editPassword.addTextChangedListener(mTextWatcher);
    editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
          imgSeePasswd.setVisibility(View.VISIBLE);
        }else {
          imgSeePasswd.setVisibility(View.INVISIBLE);
        }
      }
    });

    editVerifyCode = (EditText) rootView.findViewById(R.id.editVerifyCode);
    editVerifyCode.addTextChangedListener(mTextWatcher);
    imgVerifyCode = (ImageView) rootView.findViewById(R.id.imgVerifyCode);
    imgVerifyCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap loads a fresh captcha, which also clears any code already typed.
        httpRequestVerifyCode();
      }
    });

    btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
    btnLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

    chBoxRemember = (CheckBox) rootView.findViewById(R.id.chBoxRemember);
    chBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle saves the flag at once, together with whatever user name and password are in
        // the fields at that moment. Unchecking stores only the false flag and leaves previously
        // saved credentials untouched. The setChecked call in readPlatformInfo also lands here
        // whenever it changes the box's state.
        savePlatformInfo(isChecked, editUserName.getText().toString(), editPassword.getText().toString());
      }
    });

    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Filling the fields here fires mTextWatcher, so the button state already matches the restored
    // values before any request starts.
    readPlatformInfo();

    // The captcha is requested only after the page response arrives, so the page's cookies can be
    // gathered first.
    httpRequestLoginPage();
    loginListener.updateRtmpUrl(RTMP_URL);
  }

  /**
   * 读取用户登录信息
   */
  private void readPlatformInfo() {
    // The numeric platform id becomes the preference key, for example id 3 becomes "3", so each
    // platform keeps its own credentials. Account and password are restored only when that
    // platform's remember flag is set, and the checkbox then mirrors the same flag.
    String platformId = String.valueOf(loginListener.getPlatformId());
    if(SharedPrefUtils.getPlatformRememberAccount(platformId)) {
      editUserName.setText(SharedPrefUtils.getPlatformAccount(platformId));
      editPassword.setText(SharedPrefUtils.getPlatformPassword(platformId));
    }
    chBoxRemember.setChecked(SharedPrefUtils.getPlatformRememberAccount(platformId));
  }


  /**
   * 保存用户登录信息
   */
  private void savePlatformInfo(boolean isRemember, String account, String password) {
    String platformId = String.valueOf(loginListener.getPlatformId());
    SharedPrefUtils.setPlatformRememberAccount(isRemember, platformId);
    if(isRemember) {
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
      // Any edit in the user name, password or code field re-evaluates the button.
      updateLoginView();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  /**
   * 更新登录button状态
   */
  private void updateLoginView() {
    // All three must be non-empty. For example, user name "a", password "b" and an empty code give
    // a disabled button. Text made only of spaces still counts as non-empty.
    if(!editUserName.getText().toString().isEmpty()
      && !editPassword.getText().toString().isEmpty()
      && !editVerifyCode.getText().toString().isEmpty()) {
      btnLogin.setEnabled(true);
    }else {
      btnLogin.setEnabled(false);
    }
  }

  /**
   * 请求登录页面
   */
  private void httpRequestLoginPage(){
    // The page body is never read: the request exists to collect cookies and to start the captcha
    // fetch.
    String url = "https://passport.bilibili.com/login";
    LogUtils.d(TAG,"httpRequestLoginPage url:"+url);
    CustomStringRequest request =
      // 获取登录界面
      new CustomStringRequest(url,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            httpRequestVerifyCode();
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Volley may deliver the error after the fragment has been detached; getContext() is
            // then null and the toast is skipped.
            if(getContext() == null) {
              return;
            }
            Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
    // 设置cookie监听
    request.setCookieListener(new ICookieListener() {
      @Override
      public void cookie(Map<String, String> cookiesMap) {
        bCookiesMap.putAll(cookiesMap);
      }
    });
    VolleyUtil.getRequestQueue().add(request);
  }

  /**
   * 请求验证码
   */
  private void httpRequestVerifyCode() {
    // Clearing the old code keeps the login button disabled until the user types the code from the
    // new image.
    editVerifyCode.setText("");
    // Appending the current time in milliseconds makes every captcha URL distinct, so a previously
    // cached image is not reused.
    String url = "https://passport.bilibili.com/captcha" + "?" + System.currentTimeMillis();
    LogUtils.d(TAG, "httpRequestVerifyCode url:"+url);

    // The target size is the image view's current size, which is 0 by 0 if the view has not been
    // laid out yet. RGB_565 stores 2 bytes per pixel and has no alpha channel.
    CustomImageRequest request =
      new CustomImageRequest(url,
        new Response.Listener<Bitmap>() {
          @Override
          public void onResponse(Bitmap response) {
            imgVerifyCode.setImageBitmap(response);
          }
        },
        imgVerifyCode.getWidth(),
        imgVerifyCode.getHeight(),
        ImageView.ScaleType.FIT_XY,
        Bitmap.Config.RGB_565,
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if(getContext() == null) {
              return;
            }
            Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            LogUtils.e(TAG, "httpRequestVerifyCode error:"+error.getMessage());
          }
        });
    // Sending the cookies gathered so far lets the server match this captcha to the session opened
    // by the login page.
    request.setCookies(bCookiesMap);    // 设置请求cookie
    request.setCookieListener(new ICookieListener() {   // 设置cookie监听
      @Override
      public void cookie(Map<String, String> cookiesMap) {
        bCookiesMap.putAll(cookiesMap);
      }
    });
    VolleyUtil.getRequestQueue().add(request);
  }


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
