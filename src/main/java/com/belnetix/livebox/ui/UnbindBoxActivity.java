/*
 * Hosts the box-unbinding screen: a custom toolbar with cancel, confirm and a title sits above a
 * fragment built from the box address in the launching intent. The activity owns the toolbar but
 * not the unbind logic. It forwards each toolbar tap to the attached fragment that implements
 * EventCallListener, which the hosted UnbindBoxFragment does. A caller starts it with
 * startForResult and learns of success through the result code the fragment sets.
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

/**
 * 解除绑定直播盒子界面
 *
 */
public class UnbindBoxActivity extends SingleFragmentActivity {
    private static final String ARG_ADDR = "addr";
    /**
     * Set in onAttachFragment and null until a fragment implementing the interface attaches, so
     * taps made before then do nothing.
     */
    private EventCallListener eventCallListener;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.txtCancel) {
                if(eventCallListener != null) {
                    eventCallListener.cancel();
                }
            }else if(id == R.id.txtConfirm) {
                if(eventCallListener != null){
                    eventCallListener.confirm();
                }
            }
        }
    };

    /**
     * The address travels as an intent extra under ARG_ADDR so that createFragment can read it
     * back with the same key.
     */
    public static void startForResult(Activity activity, String addr, int requestCode){
        Intent intent = new Intent(activity,UnbindBoxActivity.class);
        intent.putExtra(ARG_ADDR,addr);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment that does not implement the interface still attaches, but it never receives
        // toolbar taps.
        if(fragment instanceof EventCallListener){
            eventCallListener = (EventCallListener) fragment;
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        initToolBar();
    }

    @Override
    protected Fragment createFragment() {
        UnbindBoxFragment fragment = null;
        // With no intent this returns null and no fragment is built from an address.
        if(getIntent() != null) {
            String addr = getIntent().getStringExtra(ARG_ADDR);
            fragment = UnbindBoxFragment.newInstance(addr);
        }
        return fragment;
    }

    @Override
    protected String getActivityTitle() {
        // The title comes from the custom toolbar's txtTitle, set in initToolBar.
        return null;
    }

    /**
     * Both buttons share one listener, which tells them apart by view id.
     */
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit,null);
        TextView txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);
        TextView txtConfirm = (TextView) toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.title_unbind_box));
        setToolbar(toolbar);
    }

    /**
     * Contract between this activity's toolbar and the hosted fragment: cancel and confirm run on
     * taps of the matching buttons.
     */
    public interface EventCallListener{
        void cancel();
        void confirm();
    }
}
