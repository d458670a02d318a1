/*
 * Hosts RetrievePasswdFragment for both steps of password recovery: asking for a code for a mobile
 * number, then setting a new password with that code. The two startForResult overloads choose the
 * step through the type extra. createFragment copies the extras into fields, and the fragment can
 * read them back through the FragmentListener getters. When a screen started with REQUEST_CODE
 * returns RESULT_OK, this activity passes that result and its data up and finishes, so a success
 * closes each step in turn.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.Utils;

/**
 * 登录-忘记密码
 */
public class ForgetPasswdActivity extends SingleFragmentActivity
        implements RetrievePasswdFragment.FragmentListener {

    private final String TAG = "ForgetPasswdActivity";

    /**
     * Drawn once from RequestCodeGenerate when the class loads, and shared by both starters and
     * onActivityResult.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_MOBILE = "mobile";
    private static final String PARAM_VERIFY_CODE = "verify_code";

    public static final int TYPE_RETRIEVE_PASSWD = 1;
    public static final int TYPE_NEW_PASSWD = 2;

    /**
     * Zero, the getIntExtra default, when the type extra is missing; the title is then null.
     */
    private int type;
    private String mobile;
    private String verifyCode;

    public static void startForResult(Activity activity, String mobile) {
        Intent intent = new Intent(activity, ForgetPasswdActivity.class);
        intent.putExtra(PARAM_MOBILE, mobile);
        intent.putExtra(PARAM_TYPE, TYPE_RETRIEVE_PASSWD);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void startForResult(Activity activity, String mobile, String verifyCode) {
        Intent intent = new Intent(activity, ForgetPasswdActivity.class);
        intent.putExtra(PARAM_MOBILE, mobile);
        intent.putExtra(PARAM_TYPE, TYPE_NEW_PASSWD);
        intent.putExtra(PARAM_VERIFY_CODE, verifyCode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK under this request code is passed up; a cancel leaves this screen open.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity, rather than being consumed by a view, close the soft
        // keyboard when the finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Utils.hideSoftInput(this);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected Fragment createFragment() {
        // The fields are filled here, before the fragment is created, so the getters already
        // return the extras when it asks for them.
        if (getIntent().hasExtra(PARAM_TYPE)) {
            type = getIntent().getIntExtra(PARAM_TYPE, 0);
        }
        if (getIntent().hasExtra(PARAM_MOBILE)) {
            mobile = getIntent().getStringExtra(PARAM_MOBILE);
        }
        if (getIntent().hasExtra(PARAM_VERIFY_CODE)) {
            verifyCode = getIntent().getStringExtra(PARAM_VERIFY_CODE);
        }
        return new RetrievePasswdFragment();
    }

    @Override
    protected String getActivityTitle() {
        return getIntent().getIntExtra(PARAM_TYPE, 0) == TYPE_RETRIEVE_PASSWD ? getString(R.string.title_forget_passwd) :
                getIntent().getIntExtra(PARAM_TYPE, 0) == TYPE_NEW_PASSWD ? getString(R.string.title_new_passwd) : null;
    }

    @Override
    public String getMobile() {
        return mobile;
    }

    @Override
    public String getVerifyCode() {
        return verifyCode;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveBoxApplication.addActivity(this);
    }
}
