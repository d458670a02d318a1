/*
 * A login screen that mirrors the two text fields into a LoginModel and enables the login button
 * only while both fields are non-empty. A tap on the button starts the login through the model,
 * and its result listener either returns RESULT_OK to a caller that used startForResult or opens
 * the box list. The register and forgotten-password screens are opened for a result, and their
 * returned mobile and password are put back into the fields. The text watchers call loginModel, so
 * initVariables must have run before initViews fills the fields.
 */
package com.belnetix.livebox.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.application.LiveBoxApplication;
import com.belnetix.livebox.model.LoginModel;
import com.belnetix.livebox.utils.IniUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * getReturnIntent writes these keys, and onActivityResult reads the same keys from the
     * register and forgotten-password results.
     */
    private static final String EXTRA_MOBILE = "mobile";
    private static final String EXTRA_PASSWD = "passwd";
    private static final String EXTRA_NEED_BACK = "need_back";

    /**
     * onRequestPermissionsResult matches this code before it writes the config.
     */
    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * One third of the display height in pixels, set in initVariables; for example 1920 gives 640.
     */
    private int keyHeight;

    private EditText editLoginUser;
    private EditText editLoginPasswd;
    private CheckBox chBoxSeePasswd;
    private TextView textViewForget;
    private TextView textViewRegister;
    private Button btnLogin;

    /**
     * True only when the activity was started through startForResult; onLoginSuccess uses it to
     * choose between finishing and opening the box list.
     */
    private boolean needBack;

    // 访问网络接口类
    private LoginModel loginModel;

    /**
     * Builds a result intent under the same extra keys that onActivityResult reads back into the
     * fields.
     */
    public static Intent getReturnIntent(String mobile, String passwd) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MOBILE, mobile);
        intent.putExtra(EXTRA_PASSWD, passwd);
        return intent;
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The need_back flag makes a successful login finish with RESULT_OK instead of opening the box
     * list.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(EXTRA_NEED_BACK, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initVariables() {
        LiveBoxApplication.addActivity(this);
        loginModel = new LoginModel(this);
        // The listener field is set by its initializer when the object is built, so it is already
        // non-null here.
        loginModel.setOnLoginResultListener(listener);

        // 获取手机分辨率
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        keyHeight = dm.heightPixels/3;

        // 创建配置
        generateConfigFile();

        // With the extra absent, needBack keeps its default of false.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_NEED_BACK)) {
            needBack = getIntent().getBooleanExtra(EXTRA_NEED_BACK, false);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);

        textViewForget = (TextView) findViewById(R.id.textViewForget);
        textViewForget.setOnClickListener(this);
        textViewRegister = (TextView) findViewById(R.id.textViewRegister);
        textViewRegister.setOnClickListener(this);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        editLoginUser = (EditText) findViewById(R.id.editLoginUser);
        editLoginUser.setOnFocusChangeListener(onPhoneFocusChangeListener);
        editLoginUser.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit is pushed into the model at once, so login() always sees the
                        // current text.
                        loginModel.setMobile(s.toString());
                        setButtonState();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );
        editLoginPasswd = (EditText) findViewById(R.id.editLoginPasswd);
        editLoginPasswd.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        loginModel.setPasswd(s.toString());
                        setButtonState();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );
        chBoxSeePasswd = (CheckBox) findViewById(R.id.chBoxSeePasswd);
        chBoxSeePasswd.setOnCheckedChangeListener(onSeePasswdCheckedChangeListener);

        // setText fires the text watchers, so restored credentials also reach loginModel and
        // update the button state.
        String mobile = SharedPrefUtils.getLoginUser();
        String passwd = SharedPrefUtils.getLoginPasswd();

        editLoginUser.setText(mobile);
        // Places the cursor after the restored text; the empty check skips this when nothing was
        // saved.
        if (!mobile.isEmpty())
            editLoginUser.setSelection(mobile.length());
        editLoginPasswd.setText(passwd);
        if (!passwd.isEmpty())
            editLoginPasswd.setSelection(passwd.length());

    }


    @Override
    protected void loadData(Bundle savedInstanceState) {
        // 登录前清空cookie
        SharedPrefUtils.setCookie("");
        // Both the stored cookie and the in-memory cookie are cleared before any login attempt.
        LiveBoxApplication.setCookie("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // The loading window opens only when login() returns true; the listener closes it
                // on success and on failure.
                if (loginModel.login())
                    showLoadWindow(getString(R.string.logining_notice));
                break;
            case R.id.textViewForget:
                retrievePasswd();
                break;
            case R.id.textViewRegister:
                register();
                break;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A registration result fills in only the mobile, while a password reset fills in both
        // fields, which updates the model and the button through the watchers.
        if (requestCode == RegisterActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            editLoginUser.setText(data.getStringExtra(EXTRA_MOBILE));
        } else if (requestCode == ForgetPasswdActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            editLoginUser.setText(data.getStringExtra(EXTRA_MOBILE));
            editLoginPasswd.setText(data.getStringExtra(EXTRA_PASSWD));
        }

    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.layoutRoot);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // On ACTION_DOWN in an area no child view handled, the soft keyboard of the focused view
        // is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    // 注册
    private void register() {
        RegisterActivity.startForResult(this);
    }

    // 找回密码
    private void retrievePasswd() {
        // The mobile goes to the reset screen only if checkMobile accepts it; otherwise null is
        // passed.
        if (loginModel.checkMobile())
            ForgetPasswdActivity.startForResult(this, loginModel.getMobile());
        else
            ForgetPasswdActivity.startForResult(this, null);
    }

    // 注册登录Button的显示
    private void setButtonState() {
        // Requires both fields to hold at least one character; a single empty field disables the
        // button.
        if (editLoginPasswd.getText().length() > 0 && editLoginUser.getText().length() > 0)
            btnLogin.setEnabled(true);
        else
            btnLogin.setEnabled(false);
    }

    // 电话输入监听器，用来判断电话格式不正确
    private View.OnFocusChangeListener onPhoneFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The mobile is checked when the field loses focus; the boolean result is not used
            // here.
            if (!hasFocus) {
                loginModel.checkMobile();
            }
        }
    };

    // 密码是否可见的监听器
    private CompoundButton.OnCheckedChangeListener onSeePasswdCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // When checked, the password shows as plain text; when unchecked, it is masked again.
            if (isChecked)
                editLoginPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            else
                editLoginPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        // On API 23 and up, storage permission is granted at runtime; if it is denied, the config
        // is written later in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_CODE);
        } else {
            // Already granted: no request is made, so the config is written here.
            IniUtils iniUtils = new IniUtils();
            iniUtils.setServerAddress("");
        }
    }

    private void generateConfigFile() {
        // An SDK level above 22 means API 23 or later, where a runtime permission check is needed;
        // older levels write the config directly.
        if (Build.VERSION.SDK_INT > 22) {
            checkPermission();
        }
        else {
            IniUtils iniUtils = new IniUtils();
            iniUtils.setServerAddress("");
        }
    }



    private LoginModel.OnLoginResultListener listener = new LoginModel.OnLoginResultListener() {
        @Override
        public void onLoginSuccess() {
            dismissPopupWindow();
            // A re-login asked for by another screen (startForResult) returns to that screen.
            if (needBack) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Opens the box list and then calls destroyActivityList; initVariables added this
                // activity through addActivity.
                BoxListActivity.start(LoginActivity.this);
                LiveBoxApplication.destroyActivityList();
            }
        }

        @Override
        public void onLoginFail() {
            // A failure only closes the loading window, and both fields keep their text for
            // another try.
            dismissPopupWindow();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // The config is written for this request code whatever grantResults holds.
            IniUtils iniUtils = new IniUtils();
            iniUtils.setServerAddress("");
        }
    }
}
