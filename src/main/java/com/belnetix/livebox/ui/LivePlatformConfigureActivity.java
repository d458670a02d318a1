/*
 * Hosts the live-platform configuration fragment and reads the create flag, event id and any saved
 * platform content from the launching intent. It relays toolbar taps and the login-listener
 * callbacks to that fragment by posting messages on the fragment's PlatformHandler. The fragment
 * registers that handler through setHandler during its onAttach. Until then the handler is null,
 * and every relay method checks for that and drops the call. The extras are read in createFragment
 * before the fragment is returned, so the values the fragment asks for in onAttach are already
 * set.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.LivePlatformContent;
import com.belnetix.livebox.interfaces.ILivePlatformLoginListener;
import com.belnetix.livebox.utils.Utils;

/**
 * Description：直播平台配置页面
 */

public class LivePlatformConfigureActivity extends SingleFragmentActivity implements
        LivePlatformConfigureFragment.LivePlatformFragmentListener,ILivePlatformLoginListener{

    /**
     * Intent key for the saved platform settings, which createFragment reads back with
     * getSerializableExtra.
     */
    public static final String PARAM_PLATFORM_CONTENT = "platform_content";
    private static final String PARAM_IS_CREATE = "is_create";
    private static final String PARAM_ID = "id";

    private LivePlatformContent livePlatformContent;
    /**
     * Supplied by the fragment in onAttach; null before that.
     */
    private LivePlatformConfigureFragment.PlatformHandler handler;

    /**
     * Stays false when the launching intent carries no create flag.
     */
    private boolean isCreate;//判断是否是创建活动
    private String eventId;//活动ID

    /**
     * Zero until the fragment reports a pick; picked ids start at 1.
     */
    private int livePlatformId;//选中直播平台的ID

    //点击事件
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons only post to the fragment's handler, so the form contents stay with the
            // fragment; a tap before the fragment attaches does nothing.
            switch (v.getId()) {
                case R.id.txtCancel:
                    if (handler != null) {
                        handler.sendMessageCancel();
                    }
                    break;
                case R.id.txtConfirm:
                    if (handler != null) {
                        handler.sendMessageConfirm();
                    }
                    break;
            }
        }
    };

    /**
     * The caller gets its result in onActivityResult under requestCode; the result intent itself
     * is built by the fragment when the user confirms.
     */
    public static void startForResult(Activity activity, boolean isCreate, String eventId, LivePlatformContent livePlatformContent, int requestCode) {
        Intent intent = new Intent(activity, LivePlatformConfigureActivity.class);
        intent.putExtra(PARAM_IS_CREATE, isCreate);
        intent.putExtra(PARAM_ID, eventId);
        intent.putExtra(PARAM_PLATFORM_CONTENT, livePlatformContent);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragment() {
        // Each extra is read only when present; otherwise the field keeps its default (false or
        // null), and a null content makes the fragment start from an empty one.
        if (getIntent().hasExtra(PARAM_IS_CREATE)) {
            isCreate = getIntent().getBooleanExtra(PARAM_IS_CREATE, true);
        }
        if (getIntent().hasExtra(PARAM_ID)) {
            eventId = getIntent().getStringExtra(PARAM_ID);
        }
        if (getIntent().hasExtra(PARAM_PLATFORM_CONTENT)) {
            livePlatformContent = (LivePlatformContent) getIntent().getSerializableExtra(PARAM_PLATFORM_CONTENT);
        }
        return LivePlatformConfigureFragment.getInstance();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.title_live_platform_configure);
    }

    @Override
    public void initViews() {
        super.initViews();
        initToolBar();
    }

    private void initToolBar() {
        // Inflated without a parent and then handed to setToolbar, which installs it.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_edit, null);
        TextView txtCancel = (TextView) toolbar.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(onClickListener);
        TextView txtConfirm = (TextView) toolbar.findViewById(R.id.txtConfirm);
        txtConfirm.setOnClickListener(onClickListener);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.title_live_platform_configure));
        setToolbar(toolbar);
    }

    @Override
    public void setHandler(LivePlatformConfigureFragment.PlatformHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isCreate() {
        return isCreate;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    /**
     * The fragment calls this on every pick from its grid, passing the grid position plus one.
     */
    @Override
    public void setPlatformId(int platformId) {
        this.livePlatformId = platformId;
    }

    @Override
    public LivePlatformContent getLivePlatformContent() {
        return livePlatformContent;
    }

    /**
     * This and the other update methods post a message instead of touching the fragment's views;
     * the fragment applies it in handleMessage, where a null value is skipped.
     */
    @Override
    public void updateRtmpUrl(String rtmpUrl) {
        if (handler != null) {
            handler.sendMessageUpdateRtmpUrl(rtmpUrl);
        }
    }

    @Override
    public void updateRtmpCode(String rtmpCode) {
        if (handler != null) {
            handler.sendMessageUpdateRtmpCode(rtmpCode);
        }
    }

    @Override
    public void updatePlatformUrl(String platformUrl) {
        if (handler != null) {
            handler.sendMessageUpdatePlatformUrl(platformUrl);
        }
    }

    /**
     * The messages queue in this order: toast, show the manual fields in place of the login area,
     * then close the loading window.
     */
    @Override
    public void success() {
        if (handler != null) {
            handler.sendMessageToastMessage(getString(R.string.obtain_info_success));
            handler.sendMessageRemoveFragment();
            handler.sendMessageHidePopupWindow();
        }
    }

    /**
     * Unlike success, the login area stays visible so the user can retry.
     */
    @Override
    public void error(String msg) {
        if (handler != null) {
            handler.sendMessageToastMessage(msg);
            handler.sendMessageHidePopupWindow();
        }
    }

    @Override
    public void showPopupWindow(String notice) {
        if (handler != null) {
            handler.sendMessageShowPopupWindow(notice);
        }
    }

    @Override
    public void hidePopupWindow() {
        if (handler != null) {
            handler.sendMessageHidePopupWindow();
        }
    }

    @Override
    public int getPlatformId() {
        return livePlatformId;
    }

    //点击的时候需要隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the keyboard when a touch lifts on an area that no view consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Utils.hideSoftInput(this);
        }
        return super.onTouchEvent(event);
    }

}
