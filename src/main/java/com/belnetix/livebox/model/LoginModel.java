/*
 * Validates a mobile number and password, then sends a login request. On success it stores the
 * username, password, returned id, a logged-in flag and the cookie in SharedPrefUtils and the
 * application, shows a toast and calls onLoginSuccess; on error it shows a toast and calls
 * onLoginFail. Callers set the mobile number and password first, then call login.
 */
package com.belnetix.livebox.model;

import android.app.Activity;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserLoginIn;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.StringUtils;

public class LoginModel {

    private Activity activity;

    private String mobile;
    private String passwd;

    private OnLoginResultListener listener;

    public LoginModel(Activity activity) {
        this.activity = activity;
    }

    public void setOnLoginResultListener(OnLoginResultListener listener) {
        this.listener = listener;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Returns true only when the request was sent; the outcome arrives later through the listener.
     * Each rejected check shows its own toast and returns false. passwd is read without a null
     * check, so setPasswd must come before this call.
     */
    public boolean login() {
        if (checkMobile()) {
            if (passwd.isEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.login_passwd_is_empty), Toast.LENGTH_SHORT).show();
            } else {
                httpRequestLogin(mobile, passwd);
                return true;
            }
        }
        return false;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * Public so that a screen can validate the number on its own. A null or empty number shares
     * one message, and a value that StringUtils.isMobileNum rejects gets another.
     */
    public boolean checkMobile() {
        if (mobile == null || mobile.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.mobile_number_is_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!StringUtils.isMobileNum(mobile)) {
            Toast.makeText(activity, activity.getString(R.string.mobile_number_is_illegal), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void httpRequestLogin(final String userName, final String passwd) {
        final HttpUserLoginIn volley = new HttpUserLoginIn(activity, "server.example");

        volley.setParam(userName, passwd);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                Toast.makeText(activity, activity.getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                //保存登录的信息
                saveLoginInfo(userName, passwd, volley.getId(), volley.getCookie());
                if (listener != null) {
                    listener.onLoginSuccess();
                }
            }

            @Override
            public void cookieError() {

            }

            @Override
            public void error(String result) {
                // An empty error text skips the toast, but onLoginFail still runs.
                if (!result.isEmpty()) {
                    Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    listener.onLoginFail();
                }
            }
        });

        volley.start();
    }

    /**
     * The cookie goes both to SharedPrefUtils and to LiveBoxApplication, so the stored copy and
     * the in-memory copy hold the same value after login.
     */
    private void saveLoginInfo(String userName, String passwd, String id, String cookie) {
        SharedPrefUtils.setLoginUser(userName);
        SharedPrefUtils.setLoginPasswd(passwd);
        SharedPrefUtils.setLoginId(id);
        SharedPrefUtils.setLogin(true);
        SharedPrefUtils.setCookie(cookie);
        LiveBoxApplication.setCookie(cookie);
    }

    public interface OnLoginResultListener {
        void onLoginSuccess();

        void onLoginFail();
    }
}
