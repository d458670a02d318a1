/*
 * Holds the fields of a sign-up form, validates them and, if they pass, starts an HTTP
 * registration request. Callers fill the fields through the setters and call obtainVerifyCode to
 * have a code sent to the mobile number. They then call register, which compares the typed code
 * with the one held by the VerifyCodeUtils created in obtainVerifyCode. Each failed check shows a
 * Toast and stops, and the server's answer later arrives through OnRegisterResultListener. destroy
 * calls cancel on the VerifyCodeUtils if one exists.
 */
package com.belnetix.livebox.model;

import android.app.Activity;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserRegister;
import com.belnetix.livebox.utils.StringUtils;
import com.belnetix.livebox.utils.VerifyCodeUtils;

public class RegisterModel {

    private Activity activity;

    private String mobile;
    private String passwdFirst;
    private String passwdSecond;
    private String verifyCode;

    /**
     * Created anew by each obtainVerifyCode call. It stays null until then, which makes register
     * fail its code check.
     */
    private VerifyCodeUtils verifyCodeUtils;

    private OnRegisterResultListener onRegisterResultListener;

    /**
     * Must be set before obtainVerifyCode, since it is attached to the VerifyCodeUtils only when
     * that object is created.
     */
    private VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener;

    public RegisterModel(Activity context) {
        activity = context;
    }

    /**
     * 注册监听函数。当注册结果为：成功或失败时，会回调onRegisterSuccess()或onRegisterFail()
     *
     * @param onRegisterResultListener OnRegisterResultListener监听函数
     */
    public void setOnRegisterResultListener(OnRegisterResultListener onRegisterResultListener) {
        this.onRegisterResultListener = onRegisterResultListener;
    }

    /**
     * 注册关于验证码的监听函数
     *
     * @param onVerifyCodeListener 获取验证码监听函数
     */
    public void setOnVerifyCodeListener(VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener) {
        this.onVerifyCodeListener = onVerifyCodeListener;
    }

    /**
     * 设置注册账号的手机号码
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 设置注册的登录密码
     */
    public void setPasswdFirst(String passwd) {
        this.passwdFirst = passwd;
    }

    /**
     * 再次设置注册登录密码验证
     */
    public void setPasswdSecond(String passwd) {
        this.passwdSecond = passwd;
    }

    /**
     * 设置注册需要的验证码
     */
    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    /**
     * 注册帐号
     *
     * @return boolean true：注册数据通过检查，请求注册网络服务器。
     */
    public boolean register() {
        boolean isCheckOk = false;

        // The do/while(false) block lets each failed check break out to the single return with
        // isCheckOk still false.
        do {

            if (!checkMobile()) {
                break;
            }

            // An empty first password and a missing second entry get different messages, so the
            // user knows which field to fill.
            if (null != passwdFirst && !passwdFirst.isEmpty()) {
                // 登录密码不为空
            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.login_passwd_is_empty),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            if (null != passwdSecond && !passwdSecond.isEmpty()) {

            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.input_login_passwd_again),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            if (null != verifyCode && !verifyCode.isEmpty()) {

            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.verify_code_is_empty),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // Both passwords are known to be non-null and non-empty here, so any difference,
            // including letter case, fails.
            if (!passwdFirst.equals(passwdSecond)) {
                Toast.makeText(
                        activity,
                        activity.getString(R.string.twice_input_passwd_is_not_same),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // Fails if no code was ever requested, if VerifyCodeUtils holds no code yet, or if the
            // typed code differs. An exact, case-sensitive string match is required.
            if (null == verifyCodeUtils
                    || null == verifyCodeUtils.getVerifyCode()
                    || !verifyCodeUtils.getVerifyCode().equals(verifyCode)) {
                Toast.makeText(activity,
                        activity.getString(R.string.verify_code_is_wrong),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // 执行注册
            isCheckOk = true;
            // A return value of true here only means the request was started. Success or failure
            // is reported later through the listener.
            httpRequestRegister(mobile, passwdFirst, verifyCode);

        } while (false);

        return isCheckOk;
    }

    /**
     * 发送短信获取验证码
     *
     * @return boolean true：验证码获取通过检查，请求获取验证码网络服务器。
     */
    public boolean obtainVerifyCode() {
        boolean isCheckOk = false;

        do {

            if (!checkMobile()) {
                break;
            }

            isCheckOk = true;
            // 请求发送验证码
            verifyCodeUtils = new VerifyCodeUtils(mobile, activity);
            if (null != onVerifyCodeListener)
                verifyCodeUtils.setOnVerifyCodeListener(onVerifyCodeListener);
            verifyCodeUtils.send();

        } while (false);

        return isCheckOk;
    }

    /**
     * 当离开界面时，要调用该函数
     */
    public void destroy() {
        if (null != verifyCodeUtils)
            verifyCodeUtils.cancel();
    }

    /**
     * 检查手机号码格式
     */
    public boolean checkMobile() {
        // A null or empty mobile number and a number rejected by StringUtils.isMobileNum each show
        // their own Toast and return false.
        boolean result = false;

        if (null != mobile && !mobile.isEmpty()) {
            if (StringUtils.isMobileNum(mobile)) {
                result = true;
            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.mobile_number_is_illegal),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity,
                    activity.getString(R.string.mobile_number_is_empty),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    private void httpRequestRegister(String mobile, String passwd, String verifyCode) {
        // 获取网络数据
        HttpUserRegister httpUserRegister = new HttpUserRegister(activity,
                "server.example");
        httpUserRegister.setParam(mobile, passwd, verifyCode);
        // Each callback shows a Toast and then notifies the result listener if one is set.
        // cookieError does neither.
        httpUserRegister.setCallBack(new HttpBase.CallBack() {

            @Override
            public void success() {
                Toast.makeText(activity, activity.getString(R.string.register_success),
                        Toast.LENGTH_SHORT).show();
                if (null != onRegisterResultListener) {
                    onRegisterResultListener.onRegisterSuccess();
                }
            }

            @Override
            public void error(String errorMessage) {
                Toast.makeText(activity, errorMessage,
                        Toast.LENGTH_SHORT).show();
                if (null != onRegisterResultListener) {
                    onRegisterResultListener.onRegisterFail();
                }
            }

            @Override
            public void cookieError() {

            }

        });
        httpUserRegister.start();
    }

    /**
     * Receives the asynchronous registration outcome and is registered with
     * setOnRegisterResultListener.
     */
    public interface OnRegisterResultListener {
        /**
         * 注册成功时，会调用该函数
         */
        public void onRegisterSuccess();

        /**
         * 注册失败时，会调用该函数
         */
        public void onRegisterFail();
    }
}
