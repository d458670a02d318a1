/*
 * Hosts LiveInviteCodeFragment for one event id and supplies a custom toolbar whose cancel and
 * confirm taps are forwarded to the handler the fragment registers through setHandler. The
 * fragment decides what those actions do.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.interfaces.IFragmentListener;

public class LiveInviteCodeActivity extends SingleFragmentActivity implements IFragmentListener{

    private static final String EXTRA_ID = "id";

    private BaseHandler handler;


    /**
     * The id travels as an intent extra and is read back in createFragment.
     */
    public static void start(Activity context, String id) {
        Intent intent = new Intent(context, LiveInviteCodeActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        LiveInviteCodeFragment fragment = null;
        // With no intent the method returns null instead of a fragment.
        if(getIntent() != null) {
            String activityId = getIntent().getStringExtra(EXTRA_ID);
            fragment = LiveInviteCodeFragment.newInstance(activityId);
        }
        return fragment;
    }

    @Override
    public void initViews() {
        super.initViews();
        initToolBar();
    }

    @Override
    protected String getActivityTitle(){
        // The title is set on the custom toolbar instead, so none is returned here.
        return null;
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.toolbar_edit, null);
        //取消
        TextView txtCancel = (TextView)toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);
        //确认
        TextView txtConfirm = (TextView)toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);
        //标题
        TextView txtTitle = (TextView)toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.title_live_invite_code_set));
        setToolbar(toolbar);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.txtCancel) {
                // Taps before the fragment has registered its handler are ignored.
                if(handler != null) {
                    handler.sendMessageCancel();
                }
            } else if(id == R.id.txtConfirm) {
                if(handler != null) {
                    handler.sendMessageConfirm();
                }
            }
        }
    };

    @Override
    public void setHandler(BaseHandler handler) {
        this.handler = handler;
    }

}
