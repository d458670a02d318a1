/*
 * Hosts a single BindBoxFragment for the box address passed as an extra, and supplies a custom
 * toolbar with cancel and confirm. The toolbar holds no logic of its own: clicks are forwarded to
 * the attached fragment through EventCallListener, captured in onAttachFragment. The activity is
 * started for a result with REQUEST_CODE so the caller can match the answer.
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
import com.belnetix.livebox.utils.RequestCodeGenerate;

/**
 * this activity hosts BindBoxFragment to bind a box, with a toolbar offering cancel and confirm.
 */
public class BindBoxActivity extends SingleFragmentActivity {

    /**
     * Generated once at class initialization; callers compare against it in their
     * onActivityResult.
     */
    public static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    public static final String ARG_ADDR = "addr";

    /**
     * Set when a fragment implementing the interface attaches; null until then, and the click
     * handler skips the call in that case.
     */
    private EventCallListener eventCallListener;

    public static void startForResult(Activity activity, String addr) {
        Intent intent = new Intent(activity, BindBoxActivity.class);
        intent.putExtra(ARG_ADDR, addr);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof EventCallListener) {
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
        Fragment fragment = null;

        // Without an address extra no fragment is created and null is returned.
        if (getIntent() != null && getIntent().hasExtra(ARG_ADDR)) {
            String boxAddr = getIntent().getStringExtra(ARG_ADDR);
            fragment = BindBoxFragment.newInstance(boxAddr);
        }

        return fragment;
    }

    /**
     * No title is supplied here; initToolBar sets its own title text.
     */
    @Override
    protected String getActivityTitle() {
        return null;
    }

    private void initToolBar() {
        // Inflated without a parent and passed to setToolbar; cancel and confirm share one
        // listener that tells them apart by view id.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit, null);

        TextView txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);

        TextView txtConfirm = (TextView) toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);

        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.title_bind_box));

        setToolbar(toolbar);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.txtCancel:
                    if (eventCallListener != null) {
                        eventCallListener.cancel();
                    }
                    break;

                case R.id.txtConfirm:
                    if (eventCallListener != null) {
                        eventCallListener.confirm();
                    }
                    break;
            }
        }
    };

    /**
     * in this activity, it includes two views. one on toolbar and one on fragment.
     * they all need to call back if some event is triggered. fragment should implements this interface.
     */
    public interface EventCallListener {
        void cancel();
        void confirm();
    }
}
