/*
 * Runs one step of password recovery, picked by the host's getType(): either a phone-and-code form
 * or a new-password form. The host must implement FragmentListener and supplies the mobile, code
 * and type. The phone form checks the code and then starts ForgetPasswdActivity again with the
 * phone and code. The password form resets through RetrievePasswdModel; on success it returns
 * mobile and password to the caller with RESULT_OK and finishes. Each text field writes into the
 * shared model as the user types and enables its button once every field in the form is non-empty.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.model.RetrievePasswdModel;
import com.belnetix.livebox.utils.StringUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.utils.VerifyCodeUtils;

public class RetrievePasswdFragment extends BaseFragment {
    /**
     * Message code that mHandler treats as "focus msg.obj and open the keyboard".
     */
    private final int WHAT_SHOW_SOFT_INPUT = 1;

    /**
     * Must be implemented by the hosting activity, which onAttach checks; getType chooses which
     * form this fragment builds.
     */
    public interface FragmentListener {
        String getMobile();

        String getVerifyCode();

        int getType();
    }

    private EditText editPhone;
    private EditText editVerifyCode;
    private EditText editPasswd;
    private EditText editPasswdAgain;
    private TextView textViewVerify;
    private Button btnNext;
    private Button btnConfirm;

    /**
     * Set in onAttach and cleared in onDetach; the timer callbacks test it for null to skip view
     * updates once detached.
     */
    private FragmentListener fragmentListener;
    private RetrievePasswdModel retrievePasswdModel;

    private View.OnFocusChangeListener onPhoneFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Validation runs on leaving the phone field, not on every keystroke.
                retrievePasswdModel.checkMobile();
            }
        }
    };

    /**
     * Only registered for the new-password form (see onCreate), so it fires only after
     * resetPasswd.
     */
    private RetrievePasswdModel.OnResetResultListener onResetResultListener = new RetrievePasswdModel.OnResetResultListener() {
        @Override
        public void onResetSuccess() {
            dismissPopupWindow();
            // Sends the new credentials back to the activity that started this one.
            Intent intent = LoginActivity.getReturnIntent(retrievePasswdModel.getMobile(), retrievePasswdModel.getPasswd());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        @Override
        public void onResetFail() {
            dismissPopupWindow();
        }
    };

    /**
     * Only registered for the phone form; drives the countdown label on the "obtain code" text.
     */
    private VerifyCodeUtils.OnVerifyCodeListener onVerifyCodeListener = new VerifyCodeUtils.OnVerifyCodeListener() {
        @Override
        public void timeOver() {
            if (fragmentListener != null) {
                textViewVerify.setText(getString(R.string.obtain_verify_code));
                textViewVerify.setTextColor(getResources().getColor(R.color.colorAccent));
                textViewVerify.setClickable(true);
            }
        }

        @Override
        public void updateTime(int sec) {
            if (fragmentListener != null) {
                // Shows the remaining seconds in grey and blocks clicks until timeOver restores
                // the label.
                textViewVerify.setText("" + sec);
                textViewVerify.setTextColor(getResources().getColor(R.color.grey500));
                textViewVerify.setClickable(false);
            }
        }

        @Override
        public void onRequestSuccess(String verifyCode) {
            // The code itself isn't used here; the success callback only closes the loading
            // window.
            dismissPopupWindow();
        }

        @Override
        public void onRequestFail() {
            dismissPopupWindow();
        }
    };

    /**
     * Posts delayed focus requests so the keyboard opens after the view has been laid out.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_SHOW_SOFT_INPUT) {
                EditText editText = (EditText) msg.obj;
                editText.requestFocus();
                Utils.showSoftInput(getActivity(), editText);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            fragmentListener = (FragmentListener) context;
        } else {
            // Fails fast so onCreate and onCreateView can call fragmentListener without a null
            // check.
            throw new IllegalStateException("Activity must implements interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The model was built in onCreate and is released here before the listener reference is
        // dropped.
        retrievePasswdModel.destroy();
        fragmentListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retrievePasswdModel = new RetrievePasswdModel(getActivity());
        // Depends on onAttach running first, because fragmentListener is read here.
        if (fragmentListener.getType() == ForgetPasswdActivity.TYPE_RETRIEVE_PASSWD) {
            retrievePasswdModel.setOnVerifyCodeListener(onVerifyCodeListener);
        } else {
            retrievePasswdModel.setOnResetResultListener(onResetResultListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // Only the views of the chosen layout are assigned; the others stay null, which the
        // setButton*State guards rely on.
        if (fragmentListener.getType() == ForgetPasswdActivity.TYPE_RETRIEVE_PASSWD) {
            view = inflater.inflate(R.layout.fragment_retrieve_passwd, container, false);

            textViewVerify = (TextView) view.findViewById(R.id.textViewVerify);
            textViewVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    obtainVerifyCode();
                }
            });

            editPhone = (EditText) view.findViewById(R.id.editPhone);
            editPhone.setOnFocusChangeListener(onPhoneFocusChangeListener);
            editPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    retrievePasswdModel.setMobile(s.toString());
                    setButtonNextState();

                    // The code can be requested only while the text is a valid mobile number by
                    // StringUtils.isMobileNum.
                    if (StringUtils.isMobileNum(s.toString())) {
                        textViewVerify.setEnabled(true);
                    } else {
                        textViewVerify.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // setText fires the watcher above before editVerifyCode and btnNext exist;
            // setButtonNextState returns early in that case. The label is then enabled whatever
            // the number's format.
            if (fragmentListener.getMobile() != null) {
                editPhone.setText(fragmentListener.getMobile());
                textViewVerify.setEnabled(true);
            }

            editVerifyCode = (EditText) view.findViewById(R.id.editVerifyCode);
            editVerifyCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    retrievePasswdModel.setVerifyCode(s.toString());
                    setButtonNextState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            btnNext = (Button) view.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        } else {
            view = inflater.inflate(R.layout.fragment_new_passwd, container, false);
            editPasswd = (EditText) view.findViewById(R.id.editPasswd);
            editPasswd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    retrievePasswdModel.setPasswdFirst(s.toString());
                    setButtonConfirmState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            editPasswdAgain = (EditText) view.findViewById(R.id.editPasswdAgain);
            editPasswdAgain.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    retrievePasswdModel.setPasswdSecond(s.toString());
                    setButtonConfirmState();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPasswd();
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (fragmentListener.getType() == ForgetPasswdActivity.TYPE_RETRIEVE_PASSWD) {
            // The keyboard opens on the code field only if a phone number was prefilled; otherwise
            // focus is left alone.
            if (!editPhone.getText().toString().isEmpty()) {
                Message message = new Message();
                message.what = WHAT_SHOW_SOFT_INPUT;
                message.obj = editVerifyCode;
                // The 500 ms delay is handled by mHandler, which focuses the field and shows the
                // soft input.
                mHandler.sendMessageDelayed(message, 500);
            }
        } else {
            Message message = new Message();
            message.what = WHAT_SHOW_SOFT_INPUT;
            message.obj = editPasswd;
            mHandler.sendMessageDelayed(message, 500);
        }
    }

    private void obtainVerifyCode() {
        // The model returns true only when a request was sent; the loading window is then closed
        // by onRequestSuccess or onRequestFail.
        if (retrievePasswdModel.obtainVerifyCode()) {
            showLoadWindow(getString(R.string.verify_code_obtaining_notice));
        }
    }

    private void next() {
        if (retrievePasswdModel.checkVerifyCode()) {
            // Opens the next step, which reads these values back through FragmentListener.
            ForgetPasswdActivity.startForResult(getActivity(), editPhone.getText().toString(), retrievePasswdModel.getVerifyCode());
        } else {
            Toast.makeText(getActivity(), getString(R.string.verify_code_is_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    private void resetPasswd() {
        // The password form has no phone or code fields, so both come from the host before the
        // reset.
        retrievePasswdModel.setVerifyCode(fragmentListener.getVerifyCode());
        retrievePasswdModel.setMobile(fragmentListener.getMobile());
        if (retrievePasswdModel.resetPasswd()) {
            showLoadWindow(getString(R.string.passwd_resetting_notice));
        }
    }

    private void setButtonConfirmState() {
        // Returns early when the new-password views were not inflated.
        if (editPasswd == null || editPasswdAgain == null) {
            return;
        }
        // Only non-emptiness is checked here; comparing the two passwords is left to the model.
        if (editPasswd.getText().length() > 0 && editPasswdAgain.getText().length() > 0) {
            btnConfirm.setEnabled(true);
        } else {
            btnConfirm.setEnabled(false);
        }
    }

    private void setButtonNextState() {
        // Guards the call made by the prefilled setText, which runs before editVerifyCode and
        // btnNext are assigned.
        if (editPhone == null || editVerifyCode == null) {
            return;
        }
        if (editPhone.getText().length() > 0 && editVerifyCode.getText().length() > 0) {
            btnNext.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
        }
    }
}
