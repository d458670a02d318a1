/*
 * Edits the user's nickname. The field is filled from the cached UserInfo, kept serialized in
 * shared preferences, and confirm sends the new name to the server through HttpUserInfo. The
 * fragment never touches the toolbar: at attach time it gives the host activity a BaseHandler, and
 * the activity's button taps arrive as that handler's confirm and cancel. A successful save writes
 * the returned name back to the cache, sets RESULT_OK and finishes the activity.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.UserInfo;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpUserInfo;
import com.belnetix.livebox.interfaces.IFragmentListener;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;

import java.io.IOException;

/**
 * 用户信息Fragment
 *
 */
public class UserInfoFragment extends Fragment{
    private static final String ARG_TYPE = "type";
    private IFragmentListener listener;
    private EditText editInput;
    private TextView txtNotice;
    private TextView txtNoticeContent;
    private int type;
    private UserInfo userInfo;
    /**
     * Its confirm and cancel run when the activity sends the matching messages. An empty field
     * only shows a toast, and cancel finishes without setting a result.
     */
    private BaseHandler handler = new BaseHandler(){
        @Override
        protected void confirm() {
            super.confirm();
            if(editInput.getText().toString().isEmpty()){
                Toast.makeText(getActivity(),getString(R.string.content_is_empty),Toast.LENGTH_SHORT).show();
            }else{
                httpRequestSet(editInput.getText().toString());
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            getActivity().finish();
        }
    };

    public static UserInfoFragment newInstance(int type){
        UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE,type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity without IFragmentListener throws at once, because the toolbar
        // buttons would then have no way to reach this fragment.
        if(context instanceof IFragmentListener) {
            listener = (IFragmentListener) context;
            listener.setHandler(handler);
        }else{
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
        if(getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_text,container,false);
        editInput = (EditText) view.findViewById(R.id.editInput);
        // Puts the cursor at the end of the layout's initial text; the cached name is filled in
        // later, in onActivityCreated.
        editInput.setSelection(editInput.getText().toString().length());
        txtNotice = (TextView) view.findViewById(R.id.txtNotice);
        txtNoticeContent = (TextView) view.findViewById(R.id.txtNoticeContent);
        if(type == UserInfoActivity.TYPE_NICK_NAME){
            editInput.setHint(R.string.input_nick_name);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If reading the cache throws, the error is only logged; userInfo stays null and the
            // field keeps its initial text.
            userInfo = Utils.deSeriable(SharedPrefUtils.getUserInfo());
            editInput.setText(userInfo.getUserName());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用户信息
     * @param content 修改好的内容
     */
    private void httpRequestSet(String content) {
        final HttpUserInfo volley = new HttpUserInfo(getActivity(), "server.example");
        volley.setUserName(content);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // The user may have left the screen while the request ran.
                if (getActivity() == null) return;
                // If the reply carries no user info, the cache is left as it is and no result is
                // set, but the screen still closes.
                if(volley.getUserInfo() != null) {
                    try {
                        // With no readable cached copy, a new one holds the name.
                        if (userInfo == null) userInfo = new UserInfo();
                        userInfo.setUserName(volley.getUserInfo().getUserName());
                        // The updated object is serialized back into shared preferences, where
                        // onActivityCreated reads it the next time this screen opens.
                        SharedPrefUtils.setUserInfo(Utils.seriable(userInfo));
                        getActivity().setResult(Activity.RESULT_OK);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                getActivity().finish();
            }

            @Override
            public void error(String result) {
                // The user may have left the screen while the request ran.
                if (getActivity() == null) return;
                // After an error the screen stays open, so the name can be edited and sent again.
                Toast.makeText(getActivity(),result,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }
}
