/*
 * Requests a verification code for one phone number over HTTP, keeps the returned code, and runs a
 * once-per-second countdown that reports to an optional listener. send() clears the stored code
 * and starts the request; on success it stores the code, notifies the listener and restarts the
 * countdown from validDuration. The runnable reposts itself every 1000 ms and passes the
 * decremented invalidDuration through VerifyCodeHandler as a message. The handler reports each
 * positive value and, at zero, stops the runnable and signals time over. cancel() stops the
 * ticking without notifying anyone.
 */
package com.belnetix.livebox.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserRequestVerifyCode;

public class VerifyCodeUtils {
    private Context context;
    private String phone;
    /**
     * Seconds left in the current countdown; the runnable decrements it once per tick, so it is
     * only meaningful while a countdown runs.
     */
    private int invalidDuration;
    private final int VERIFY_CODE_VALID_TIME = 90;
    // The length each countdown starts from.
    private int validDuration = VERIFY_CODE_VALID_TIME;
    private String verifyCode = null;//验证码
    private VerifyCodeHandler handler;
    /**
     * Reposts itself before decrementing, so it keeps ticking until removed from the handler.
     * Posted with no delay, its first run reports 89 at once for the default 90, and the value 0
     * arrives about 89 seconds later.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            handler.sendMessageUpdateTime(--invalidDuration);
        }
    };
    private OnVerifyCodeListener onVerifyCodeListener;

    public VerifyCodeUtils(String phone, Context context) {
        this.phone = phone;
        this.context = context;
        this.invalidDuration = VERIFY_CODE_VALID_TIME;
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // this object must be built on a thread that has one, such as the main thread.
        this.handler = new VerifyCodeHandler();
    }


    public void setOnVerifyCodeListener(OnVerifyCodeListener onVerifyCodeListener) {
        this.onVerifyCodeListener = onVerifyCodeListener;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    /**
     * Values of zero or less are ignored. Both fields are set, so every later send() restarts from
     * the new length, and a countdown already running continues from it too.
     */
    public void setInvalidDuration(int invalidDuration) {
        if (invalidDuration > 0) this.invalidDuration = this.validDuration = invalidDuration;
    }

    public void send() {
        verifyCode = null;

        final HttpUserRequestVerifyCode request = new HttpUserRequestVerifyCode(context, "livebox-api.example");
        request.setParam(phone);
        request.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                //验证码获取成功，开始倒计时
                Toast.makeText(context, context.getString(R.string.send_verify_code_success), Toast.LENGTH_SHORT).show();
                verifyCode = request.getVerifyCode();
                if (onVerifyCodeListener != null) onVerifyCodeListener.onRequestSuccess(request.getVerifyCode());
                // A new code restarts the countdown from its full length, replacing any running one.
                handler.removeCallbacks(runnable);
                invalidDuration = validDuration;
                handler.postDelayed(runnable, 0);
            }

            @Override
            public void error(String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // The countdown is not started on failure, and any countdown already running keeps
                // going.
                if (onVerifyCodeListener != null) onVerifyCodeListener.onRequestFail();
            }

            @Override
            public void cookieError() {

            }
        });
        request.start();

    }


    public void cancel() {
        // Only stops further ticks; invalidDuration keeps its last value, and the listener gets no
        // timeOver call.
        handler.removeCallbacks(runnable);
    }

    private class VerifyCodeHandler extends Handler {
        private static final int WHAT_UPDATE_TIME = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_UPDATE_TIME:
                    updateTime(msg.obj);
                    break;
            }
        }

        //发送updateTime消息刷新时间
        public void sendMessageUpdateTime(int duration) {
            // The count travels as a String in msg.obj, and updateTime parses it back into a
            // number.
            obtainMessage(WHAT_UPDATE_TIME, String.valueOf(duration)).sendToTarget();
        }

        private void updateTime(Object o) {
            // Without a listener nothing is reported, and a zero count then does not cancel the
            // runnable. Negative counts are ignored.
            if (o == null) return;
            Integer duration = Integer.valueOf(o.toString());
            if (onVerifyCodeListener != null) {
                if (duration == 0) {
                    // The runnable reposted itself before sending this message, so this removes
                    // that pending post and ends the countdown.
                    cancel();
                    onVerifyCodeListener.timeOver();
                } else if (duration > 0)
                    onVerifyCodeListener.updateTime(duration);
            }
        }
    }

    public interface OnVerifyCodeListener {
        //验证码请求成功
        void onRequestSuccess(String verifyCode);

        //验证码请求失败
        void onRequestFail();

        //更新时间
        void updateTime(int invalidDuration);

        //时间耗尽
        void timeOver();
    }
}
