/*
 * Runs a registration screen where every text field copies its value into a RegisterModel on each
 * edit and then re-checks whether the register button may be enabled. The model handles
 * validation, the verify-code request, the countdown and registration, and reports back through
 * two listener fields. initVariables creates the model and attaches those listeners, initViews
 * builds the form, and loadData queues a delayed message that focuses the phone field. On
 * successful registration the phone number and password go back to the caller with RESULT_OK.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.model.RegisterModel;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.StringUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.utils.VerifyCodeUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
  private final String TAG = RegisterActivity.class.getSimpleName();
  /**
   * Taken from RequestCodeGenerate once, when the class loads; callers should match
   * onActivityResult against this field.
   */
  public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();
  private final int WHAT_SHOW_SOFT_INPUT = 1;

  private RegisterModel registerModel;

  private TextView textViewVerify;
  private EditText editPhone;
  private EditText editPasswd;
  private EditText editPasswdAgain;
  private EditText editVerifyCode;
  private TextView textViewAccept;
  private Button btnRegister;

  public static void startForResult(Activity activity) {
    Intent intent = new Intent(activity, RegisterActivity.class);
    activity.startActivityForResult(intent, REQUEST_CODE);
  }

  @Override
  protected void initVariables() {
    registerModel = new RegisterModel(this);
    registerModel.setOnRegisterResultListener(onRegisterResultListener);
    registerModel.setOnVerifyCodeListener(onVerifyCodeListener);
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {
    setContentView(R.layout.activity_register);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);
    setSupportActionBar(toolbar);

    editPhone = (EditText) findViewById(R.id.editPhone);
    editPhone.setOnFocusChangeListener(onPhoneFocusChangeListener);
    editPhone.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The model receives every keystroke, valid or not.
        registerModel.setMobile(s.toString());
        setButtonState();

        // The verify-code link is enabled only while the current text passes
        // StringUtils.isMobileNum.
        if(StringUtils.isMobileNum(s.toString())) {
          textViewVerify.setEnabled(true);
        }else {
          textViewVerify.setEnabled(false);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    editPasswd = (EditText) findViewById(R.id.editPasswd);
    editPasswd.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        registerModel.setPasswdFirst(s.toString());
        setButtonState();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    editPasswdAgain = (EditText) findViewById(R.id.editPasswdAgain);
    editPasswdAgain.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        registerModel.setPasswdSecond(s.toString());
        setButtonState();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    editVerifyCode = (EditText) findViewById(R.id.editVerifyCode);
    editVerifyCode.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        registerModel.setVerifyCode(s.toString());
        setButtonState();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    textViewVerify = (TextView) findViewById(R.id.textViewVerify);
    textViewVerify.setOnClickListener(this);

    textViewAccept = (TextView) findViewById(R.id.textViewAccept);
    String str = getString(R.string.accept_user_agreement);
    SpannableStringBuilder spannableString = new SpannableStringBuilder(str);
    // The sentence resource must contain the user-agreement string. Otherwise indexOf gives -1 and
    // setSpan rejects the negative start. For example, a 10-character agreement text found at
    // index 6 gives the span 6 to 16.
    int start = str.indexOf(getString(R.string.user_agreement));
    int end = start + getString(R.string.user_agreement).length();
    // The colour span is EXCLUSIVE_INCLUSIVE, so text inserted right after it would take the
    // colour too. The underline and click spans exclude both ends.
    spannableString.setSpan(new ForegroundColorSpan(Color.RED), start, end,
      Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    spannableString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannableString.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        userAgreement();
      }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    textViewAccept.setText(spannableString);
    // LinkMovementMethod is what routes taps on the text to the ClickableSpan.
    textViewAccept.setMovementMethod(LinkMovementMethod.getInstance());

    btnRegister = (Button) findViewById(R.id.btnRegister);
    btnRegister.setOnClickListener(this);
  }

  @Override
  protected void loadData(Bundle savedInstanceState) {
    Message message = new Message();
    message.what = WHAT_SHOW_SOFT_INPUT;
    message.obj = editPhone;
    // The 500 ms delay runs through mHandler, which then focuses editPhone and opens the keyboard.
    mHandler.sendMessageDelayed(message, 500);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Lets the model release its own resources when the screen goes away.
    registerModel.destroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // 获取验证码
      case R.id.textViewVerify:
        obtainVerifyCode();
        break;

      // 注册
      case R.id.btnRegister:
        register();
        break;
    }
  }

  @Override
  protected View getRootView() {
    return findViewById(R.id.layoutRoot);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Lifting a finger on any area that child views do not consume hides the keyboard.
    if(event.getAction() == MotionEvent.ACTION_UP) {
      Utils.hideSoftInput(this);
    }
    return super.onTouchEvent(event);
  }

  private View.OnFocusChangeListener onPhoneFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      // The phone number is checked when focus leaves the field, not on each keystroke.
      if(!hasFocus) {
        registerModel.checkMobile();
      }
    }
  };

  /**
   * 申请验证码
   */
  private void obtainVerifyCode() {
    // The loading window appears only when the model returns true for the request; register()
    // below follows the same rule.
    if(registerModel.obtainVerifyCode()) {
      showLoadWindow(getString(R.string.verify_code_obtaining_notice));
    }
  }

  /**
   * 注册
   */
  private void register() {
    if(registerModel.register()) {
      showLoadWindow(getString(R.string.registering_notice));
    }
  }

  /**
   * 显示用户协议
   */
  private void userAgreement() {
    GeneralActivity.start(this, GeneralActivity.TYPE_USER_AGREEMENT);
  }

  private void setButtonState(){
    // Only checks that all four fields are non-empty; each watcher calls this after updating the
    // model.
    if(editPhone.getText().length() > 0 &&
      editPasswd.getText().length() > 0 &&
      editPasswdAgain.getText().length() > 0 &&
      editVerifyCode.getText().length() > 0) {
      btnRegister.setEnabled(true);
    }else {
      btnRegister.setEnabled(false);
    }
  }

  private RegisterModel.OnRegisterResultListener onRegisterResultListener = new RegisterModel.OnRegisterResultListener() {
    @Override
    public void onRegisterSuccess() {
      // Closes the loading window, then returns the entered phone and password through
      // LoginActivity.getReturnIntent.
      dismissPopupWindow();
      //返回注册结果
      Intent intent = LoginActivity.getReturnIntent(editPhone.getText().toString(), editPasswd.getText().toString());
      setResult(RESULT_OK, intent);
      finish();
    }

    @Override
    public void onRegisterFail() {
      dismissPopupWindow();
    }
  };

  private VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener = new VerifyCodeUtils.OnVerifyCodeListener() {
    @Override
    public void timeOver() {
      textViewVerify.setText(getString(R.string.obtain_verify_code));
      textViewVerify.setTextColor(getResources().getColor(R.color.colorAccent));
      textViewVerify.setClickable(true);
    }

    @Override
    public void updateTime(int sec) {
      // During the countdown the link shows the remaining seconds, for example "59", in grey and
      // cannot be clicked. timeOver restores the label, the accent colour and clickability. This
      // clickable flag is separate from the enabled flag set by the phone watcher, and a tap needs
      // both.
      textViewVerify.setText(sec+"");
      textViewVerify.setTextColor(getResources().getColor(R.color.grey500));
      textViewVerify.setClickable(false);
    }

    @Override
    public void onRequestSuccess(String verifyCode) {
      dismissPopupWindow();
    }

    @Override
    public void onRequestFail() {
      dismissPopupWindow();
    }
  };

  /**
   * Created without a Looper argument, so it is bound to the thread that builds the activity.
   * msg.obj carries the EditText to focus.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case WHAT_SHOW_SOFT_INPUT:
          EditText editText = (EditText)msg.obj;
          editText.requestFocus();
          Utils.showSoftInput(RegisterActivity.this, editText);
          break;
      }
    }
  };
}
