/*
 * Runs the unbind flow for one box, identified by the address given to newInstance. Tapping the
 * verify-code text has VerifyCodeUtils send a code for the logged-in user's phone, and the text
 * then counts down until the code can be requested again. When the host activity's confirm button
 * fires, the typed code, the phone and the address go to HttpBoxUnbind. On success the box's
 * stored info is deleted and the activity finishes with RESULT_OK. A load window covers each
 * request until a callback dismisses it.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpBoxUnbind;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.VerifyCodeUtils;

/**
 * 直播盒子解绑界面
 *
 */

public class UnbindBoxFragment extends BaseFragment implements UnbindBoxActivity.EventCallListener {
    private static final String ARG_ADDR = "addr";
    /**
     * Box address from the arguments; it is sent as boxSn in the request and is the key whose
     * stored info is deleted on success.
     */
    private String addr;
    private EditText editInput;
    private TextView txtVerifyCode;
    /**
     * Built anew on every tap of the verify-code text; the reference is kept so that onDestroy can
     * cancel the latest one.
     */
    private VerifyCodeUtils verifyCodeUtils;

    public static UnbindBoxFragment newInstance(String addr){
        UnbindBoxFragment fragment = new UnbindBoxFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR,addr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unbind_box,null);
        editInput = (EditText) view.findViewById(R.id.editInput);
        txtVerifyCode = (TextView) view.findViewById(R.id.txtVerifyCode);
        txtVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the user never asked for a code.
        if(verifyCodeUtils != null){
            verifyCodeUtils.cancel();
        }
    }

    /**
     * Called from the activity's toolbar confirm button. An empty code shows a toast and sends
     * nothing. Otherwise a load window is shown, and it is dismissed by the success, error and
     * session-error callbacks.
     */
    @Override
    public void confirm() {
        if(editInput.getText().toString().isEmpty()){
            Toast.makeText(getActivity(), getResources().getString(R.string.verify_code_is_empty),
                    Toast.LENGTH_SHORT).show();
        }else {
            showLoadWindow(getString(R.string.live_box_unbinding_notice));
            // The phone comes from the stored login user, and the box address is sent as the box
            // serial.
            String phone = SharedPrefUtils.getLoginUser();
            String boxSn = addr;
            String verifyCode = editInput.getText().toString();
            httpRequestUnbindBox(phone,boxSn,verifyCode);
        }
    }

    @Override
    public void cancel() {
        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        getActivity().finish();
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // This load window stays up until onRequestSuccess or onRequestFail dismisses it;
        // countdown ticks leave it open.
        showLoadWindow(getString(R.string.verify_code_obtaining_notice));
        String phone = SharedPrefUtils.getLoginUser();
        verifyCodeUtils = new VerifyCodeUtils(phone,getActivity());
        verifyCodeUtils.setOnVerifyCodeListener(new VerifyCodeUtils.OnVerifyCodeListener() {
            @Override
            public void timeOver() {
                // When the countdown ends, the text becomes tappable again and shows the original
                // label in the accent colour.
                txtVerifyCode.setClickable(true);
                txtVerifyCode.setText(getString(R.string.obtain_verify_code));
                txtVerifyCode.setTextColor(getResources().getColor(R.color.colorAccent));
            }

            @Override
            public void updateTime(int sec) {
                // While the countdown runs, the text cannot be tapped, turns grey and shows the
                // seconds left, for example "42".
                txtVerifyCode.setClickable(false);
                txtVerifyCode.setTextColor(getResources().getColor(R.color.grey500));
                txtVerifyCode.setText(""+sec);
            }

            @Override
            public void onRequestSuccess(String verifyCode) {
                dismissPopupWindow();
            }

            @Override
            public void onRequestFail() {
                dismissPopupWindow();
            }
        });
        verifyCodeUtils.send();
    }

    /**
     * 请求解绑
     * @param phone 用户手机号
     * @param boxSn 要解除绑定的盒子sn
     * @param verifyCode 用户输入的验证码
     */
    private void httpRequestUnbindBox(String phone, String boxSn, String verifyCode) {
        HttpBoxUnbind volley = new HttpBoxUnbind(getActivity(),"server.example");
        volley.setParam(phone,boxSn,verifyCode);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A screen left before the reply has nothing left to show it on.
                if (!isAdded()) return;
                dismissPopupWindow();
                Toast.makeText(getActivity(),getResources().getString(R.string.unbind_success),Toast.LENGTH_SHORT).show();
                // The local box record is deleted before the result is set, so it is already gone
                // when the caller handles RESULT_OK.
                SharedPrefUtils.delBoxInfo(addr);
                // RESULT_OK reaches the activity that called startForResult, with the request code
                // it passed.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void error(String result) {
                if (!isAdded()) return;
                dismissPopupWindow();
                // The server's message is shown as given, and the screen stays open so the user
                // can try again.
                Toast.makeText(getActivity(),result,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                if (!isAdded()) return;
                dismissPopupWindow();
                Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        volley.start();
    }
}
