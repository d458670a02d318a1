/*
 * Collects the mobile number, the new password entered twice and the verification code for a
 * password reset, validates them and starts an HTTP reset request. obtainVerifyCode creates a
 * VerifyCodeUtils that sends a code to the number. checkVerifyCode compares the typed code with
 * the one it holds. This comparison is separate from resetPasswd, which only checks that a code
 * was entered. Each failed check shows a Toast, and the server's answer comes back through
 * OnResetResultListener.
 */
package com.belnetix.livebox.model;

import android.app.Activity;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserResetLoginPasswd;
import com.belnetix.livebox.utils.StringUtils;
import com.belnetix.livebox.utils.VerifyCodeUtils;

public class RetrievePasswdModel {

    private Activity activity;

    private String mobile;
    private String passwdFirst;
    private String passwdSecond;
    private String verifyCode;

    private VerifyCodeUtils verifyCodeUtils;
    /**
     * Attached to the VerifyCodeUtils only when obtainVerifyCode creates it, so it must be set
     * before that call.
     */
    private VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener;

    private OnResetResultListener onResetResultListener;

    public RetrievePasswdModel(Activity context) {
        activity = context;
    }

    /**
     * 设置重置密码结果的监听函数。当重置密码结果为：成功或失败时，会回调onResetSuccess()或onResetFail()
     */
    public void setOnResetResultListener(OnResetResultListener onResetResultListener) {
        this.onResetResultListener = onResetResultListener;
    }

    /**
     * 设置重置密码关于验证码的监听函数
     */
    public void setOnVerifyCodeListener(VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener) {
        this.onVerifyCodeListener = onVerifyCodeListener;
    }

    /**
     * 设置重置密码账号的手机号码
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 设置重置密码的验证码
     */
    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    /**
     * 设置重置第一次密码
     */
    public void setPasswdFirst(String passwdFirst) {
        this.passwdFirst = passwdFirst;
    }

    /**
     * 设置重置第二次密码
     */
    public void setPasswdSecond(String passwdSecond) {
        this.passwdSecond = passwdSecond;
    }

    /**
     * @return String 重置密码时手机号码
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * @return String 设置重置密码
     */
    public String getPasswd() {
        return passwdFirst;
    }

    /**
     * @return String 重置密码的验证码
     */
    public String getVerifyCode() {
        return verifyCode;
    }

    /**
     * 重置登录密码
     *
     * @return boolean true：数据通过检查，请求网络服务器。
     */
    public boolean resetPasswd() {
        boolean isOperationOk = false;

        // Checks run in order, and the first failure breaks out with isOperationOk false. Unlike
        // checkMobile, the password and code checks call isEmpty directly, so those three fields
        // must already hold non-null strings.
        do {
            if (!checkMobile()) {
                break;
            }

            if (passwdFirst.isEmpty()) {
                // 密码为空
                Toast.makeText(activity, activity.getString(R.string.login_passwd_is_empty),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            if (passwdSecond.isEmpty()) {
                // 再次密码为空
                Toast.makeText(activity, activity.getString(R.string.input_login_passwd_again),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            if (verifyCode.isEmpty()) {
                // 验证码为空
                Toast.makeText(activity, activity.getString(R.string.verify_code_is_empty),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // Both entries are non-empty here, so any difference, including letter case, fails.
            if (!passwdFirst.equals(passwdSecond)) {
                // 两次密码输入不一致
                Toast.makeText(activity, activity.getString(R.string.twice_input_passwd_is_not_same),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            // A return value of true only means the request was started. The typed code is not
            // compared with the sent code here; checkVerifyCode does that.
            isOperationOk = true;

            // 执行重置密码
            httpRequestResetPasswd(mobile, passwdFirst, verifyCode);

        } while (false);

        return isOperationOk;
    }

    /**
     * 检查手机号码格式
     *
     * @return boolean
     */
    public boolean checkMobile() {
        // A null or empty mobile number and a number rejected by StringUtils.isMobileNum each show
        // their own Toast and return false.
        boolean result = false;

        if (null != mobile && !mobile.isEmpty()) {
            if (StringUtils.isMobileNum(mobile)) {
                result = true;
            } else {
                Toast.makeText(activity, activity.getString(R.string.mobile_number_is_illegal),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.mobile_number_is_empty),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * 获取验证码
     *
     * @return boolean
     */
    public boolean obtainVerifyCode() {
        boolean isOperationOk = false;

        do {
            if (!checkMobile()) {
                break;
            }

            isOperationOk = true;

            // 请求发送验证码
            verifyCodeUtils = new VerifyCodeUtils(mobile, activity);
            if (null != onVerifyCodeListener)
                verifyCodeUtils.setOnVerifyCodeListener(onVerifyCodeListener);
            verifyCodeUtils.send();

        } while (false);

        return isOperationOk;
    }

    /**
     * 检查验证码是否可用
     *
     * @return boolean true：验证码可用
     */
    public boolean checkVerifyCode() {
        // Returns false when no code has been requested yet, when VerifyCodeUtils holds no code,
        // or when the typed code differs.
        boolean isOk = false;

        if (null != verifyCodeUtils
                && null != verifyCodeUtils.getVerifyCode()
                && verifyCodeUtils.getVerifyCode().equals(verifyCode)) {
            isOk = true;
        }
        return isOk;
    }

    /**
     * 当离开该界面时，请调用该函数
     */
    public void destroy() {
        if (null != verifyCodeUtils)
            verifyCodeUtils.cancel();
    }

    /**
     * HTTP请求，密码重置
     *
     * @param mobile    String
     * @param passwd    String
     * @param verifyStr String
     */
    private void httpRequestResetPasswd(String mobile, String passwd, String verifyStr) {
        HttpUserResetLoginPasswd httpUserResetLoginPasswd = new HttpUserResetLoginPasswd(activity,
                "server.example");
        httpUserResetLoginPasswd.setParam(mobile, passwd, verifyStr);
        // On success or error a Toast is shown first, and then the listener is told if one is set.
        // cookieError does neither.
        httpUserResetLoginPasswd.setCallBack(new HttpBase.CallBack() {

            @Override
            public void success() {
                Toast.makeText(activity, activity.getString(R.string.reset_login_passwd_success),
                        Toast.LENGTH_SHORT).show();
                if (null != onResetResultListener)
                    onResetResultListener.onResetSuccess();
            }

            @Override
            public void error(String errorMessage) {
                Toast.makeText(activity, errorMessage,
                        Toast.LENGTH_SHORT).show();
                if (null != onResetResultListener)
                    onResetResultListener.onResetFail();
            }

            @Override
            public void cookieError() {

            }

        });
        httpUserResetLoginPasswd.start();
    }

    /**
     * Receives the asynchronous reset outcome and is registered with setOnResetResultListener.
     */
    public interface OnResetResultListener {
        /**
         * 重置密码成功时调用
         */
        void onResetSuccess();

        /**
         * 重置密码失败时调用
         */
        void onResetFail();
    }
}
