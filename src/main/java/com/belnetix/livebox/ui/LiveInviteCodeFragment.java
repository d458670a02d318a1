/*
 * Lets the user view and change an event's invite code and whether it is used. When the activity
 * is created the current values are fetched and shown, the random button fills in a new code, and
 * the host activity's toolbar drives confirm and cancel through the handler registered in
 * onAttach. Confirm rejects an empty code, shows a load window and sends the new settings; a
 * successful response closes the screen.
 */
package com.belnetix.livebox.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLiveInvite;
import com.belnetix.livebox.interfaces.IFragmentListener;

import java.security.SecureRandom;

public class LiveInviteCodeFragment extends BaseFragment {

    private static final String EXTRA_ID = "id";

    private String activityId;

    private IFragmentListener listener;

    private EditText editInviteCode;
    private CheckBox chBoxNotUse;
    private Button btnRandom;

    /**
     * Receives the toolbar actions posted by the host activity; it reads the views, so it relies
     * on onCreateView having run.
     */
    private BaseHandler handler = new BaseHandler() {
        @Override
        protected void confirm() {
            super.confirm();
            if(editInviteCode.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show();
            } else {
                showLoadWindow(getString(R.string.common_setting_notice));
                // The checkbox means "do not use", so it is negated into the use flag. The load
                // window is dismissed in every callback.
                httpRequestLiveInviteSet(editInviteCode.getText().toString(), !chBoxNotUse.isChecked());
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            // Cancel sends nothing and just closes the screen.
            getActivity().finish();
        }
    };



    public LiveInviteCodeFragment() {
        // Required empty public constructor
    }


    public static LiveInviteCodeFragment newInstance( String activityId) {
        LiveInviteCodeFragment fragment = new LiveInviteCodeFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Failing fast here ensures the activity can forward toolbar taps to this fragment's
        // handler.
        if(context instanceof IFragmentListener) {
            listener = (IFragmentListener)context;
            listener.setHandler(handler);
        } else {
            throw new IllegalStateException("Activity must implements interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            activityId = getArguments().getString(EXTRA_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_invite_code, container, false);
        editInviteCode = (EditText)view.findViewById(R.id.editInviteCode);
        btnRandom = (Button)view.findViewById(R.id.btnRandom);
        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yields 0 to 9999 with no zero padding; for example, 42 becomes "42", not "0042".
                String content = String.valueOf(new SecureRandom().nextInt(10000));
                editInviteCode.setText(content);
            }
        });
        chBoxNotUse = (CheckBox) view.findViewById(R.id.chBoxNotUse);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here, after onCreateView, because the success callback writes into the views.
        httpRequestLiveInviteGet();
    }

    private void httpRequestLiveInviteGet() {
        final HttpLiveInvite volley = new HttpLiveInvite(getActivity(), "api.example");
        volley.setParam(activityId);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                editInviteCode.setText(volley.getInviteCode());
                // The checkbox is the inverse of the server's use flag, so a code in use shows it
                // unticked.
                chBoxNotUse.setChecked(!volley.isUseInviteCode());
            }

            @Override
            public void error(String result) {

            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }

    /**
     * 设置邀请码
     * @param inviteCode
     */
    private void httpRequestLiveInviteSet(String inviteCode, boolean useInviteCode) {
        // A second HttpLiveInvite is used for the update, set with the code and the use flag as
        // well as the event id.
        HttpLiveInvite volley = new HttpLiveInvite(getActivity(), "api.example");
        volley.setParam(activityId, inviteCode, useInviteCode);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A screen the user has already left has nothing to tell or close.
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getActivity(), getString(R.string.configure_success), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            @Override
            public void error(String result) {
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        volley.start();
    }



}
