/*
 * Lets the user pick a live platform from a bottom popup grid. For ids 1 to 5 it shows a login
 * fragment, and for id 6 it enables manual entry of the server address, live code and platform
 * URL. On confirm it joins server and code into a push URL. In create mode it returns the push URL
 * to the caller at once; otherwise it first saves it through an HTTP request. The host activity
 * must implement LivePlatformFragmentListener. onAttach gives that activity the PlatformHandler,
 * and the activity then relays toolbar taps and login results through it as queued messages. The
 * shared LivePlatformContent is taken from the activity in onAttach, gets its platformId in
 * clickPlatform and its pushUrl in confirm.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.entity.LivePlatformContent;
import com.belnetix.livebox.handler.BaseHandler;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpLivePlatform;
import com.belnetix.livebox.ui.adapter.ShareListAdapter;
import com.belnetix.livebox.utils.GetDeviceInfo;
import com.belnetix.livebox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：直播平台配置页面
 */

public class LivePlatformConfigureFragment extends BaseFragment {
    private final String TAG = LivePlatformConfigureFragment.class.getSimpleName();

    /**
     * Created with the fragment and handed to the host in onAttach; its methods reach the views
     * below, so messages assume onCreateView has run.
     */
    private PlatformHandler handler = new PlatformHandler();

    private View rootView;
    /**
     * Row holding the three manual fields; shown or hidden as a whole depending on the platform.
     */
    private LinearLayout lyLivePlatformConfigure;//将不需要的视图隐藏掉
    private RelativeLayout lyLivePlatformChoose;//选择直播平台
    private TextView txtLivePlatformName;//选中直播平台名称
    private TextView txtLivePlatform;//选中直播平台
    private ImageView imgLivePlatformIcon;//选中直播平台图像
    private EditText editRtmpUrl;//服务器地址
    private EditText editLiveCode;//直播码
    private EditText editPlatformUrl;//平台地址
    /**
     * Holds the login fragment of the chosen platform.
     */
    private FrameLayout fragmentContainer;//存放不同直播平台的配置界面


    /**
     * Never null after onAttach; holds the same object the activity returns, so writes here also
     * change the activity's copy.
     */
    private LivePlatformContent livePlatformContent;//平台参数

    /**
     * Built in onActivityCreated and reused every time the picker opens.
     */
    private PopupWindow platformWindow;

    /**
     * Cleared in onDetach.
     */
    private LivePlatformFragmentListener listener;//与主activity的交互

    //加载不同的平台配置页面
    private Fragment currentFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails fast here instead of at the first
        // callback.
        if (!(context instanceof LivePlatformFragmentListener)) {
            throw new IllegalStateException("Activity must implements LivePlatformFragmentListener");
        }
        listener = (LivePlatformFragmentListener) context;
        listener.setHandler(handler);

        if (listener.getLivePlatformContent() != null) {
            livePlatformContent = listener.getLivePlatformContent();
        } else {
            livePlatformContent = new LivePlatformContent();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static Fragment getInstance() {
        return new LivePlatformConfigureFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to container; the fragment manager adds the returned view.
        rootView = inflater.inflate(R.layout.fragment_live_platform_configure, container, false);

        lyLivePlatformConfigure = (LinearLayout) rootView.findViewById(R.id.lyLivePlatformConfigure);
        lyLivePlatformChoose = (RelativeLayout) rootView.findViewById(R.id.lyLivePlatformChoose);
        lyLivePlatformChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so it does not cover the bottom popup.
                Utils.hideSoftInput(getActivity());
                chooseLivePlatform();
            }
        });
        fragmentContainer = (FrameLayout) rootView.findViewById(R.id.fragmentContainer);
        txtLivePlatformName = (TextView) rootView.findViewById(R.id.txtLivePlatformName);
        txtLivePlatform = (TextView) rootView.findViewById(R.id.txtLivePlatform);
        imgLivePlatformIcon = (ImageView) rootView.findViewById(R.id.imgLivePlatformIcon);
        editRtmpUrl = (EditText) rootView.findViewById(R.id.editRtmpUrl);
        editLiveCode = (EditText) rootView.findViewById(R.id.editLiveCode);
        editPlatformUrl = (EditText) rootView.findViewById(R.id.editPlatformUrl);
        // Runs only after every field above is bound, because it fills them.
        initViews();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker popup is built once here, after the views exist.
        initPlatformWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //初始化布局
    private void initViews() {
        // Prefills the form from saved content; a null field leaves its view empty.
        if (livePlatformContent.platformUrl != null) {
            editPlatformUrl.setText(livePlatformContent.platformUrl);
            editPlatformUrl.setSelection(livePlatformContent.platformUrl.length());//光标移动到文字结尾
        }
        if (livePlatformContent.pushUrl != null) {
            int keyPosition = livePlatformContent.pushUrl.lastIndexOf("/");
            if (keyPosition > 0) {
                editRtmpUrl.setText(livePlatformContent.pushUrl.substring(0, keyPosition));
                editLiveCode.setText(livePlatformContent.pushUrl.substring(keyPosition + 1, livePlatformContent.pushUrl.length()));
            }
        }
        // A positive id is a saved choice. Ids start at 1, so id n reads index n-1 of the name,
        // icon and configure arrays. Only id 6 allows editing; other ids show the saved values
        // read-only, and no login fragment is loaded here.
        if (livePlatformContent.platformId > 0) {
            lyLivePlatformConfigure.setVisibility(View.VISIBLE);
            if(livePlatformContent.platformId == 6){
                editLiveCode.setEnabled(true);
                editPlatformUrl.setEnabled(true);
                editRtmpUrl.setEnabled(true);
            }else{
                editLiveCode.setEnabled(false);
                editPlatformUrl.setEnabled(false);
                editRtmpUrl.setEnabled(false);
            }
            TypedArray icons = getResources().obtainTypedArray(R.array.live_platform_icon);
            txtLivePlatform.setText(getResources().getStringArray(R.array.live_platform_name)[livePlatformContent.platformId - 1]);
            imgLivePlatformIcon.setImageDrawable(icons.getDrawable(livePlatformContent.platformId - 1));
            // TypedArray must be recycled after use; the drawable already taken stays valid.
            icons.recycle();

            txtLivePlatformName.setText(getResources().getStringArray(R.array.live_platform_configure)[livePlatformContent.platformId - 1]);
        } else {
            // With no saved platform the icon stays hidden until clickPlatform shows it.
            txtLivePlatform.setText(getString(R.string.choose_live_platform));
            imgLivePlatformIcon.setVisibility(View.GONE);
        }
    }

    //选择直播平台
    private void chooseLivePlatform() {
        // Dims the activity to half opacity; the dismiss listener restores full opacity.
        Utils.backgroundAlpha(getActivity(), 0.5f);
        platformWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, -platformWindow.getHeight());
    }

    //创建选择平台PopupWindow
    private void initPlatformWindow() {

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_share, null);
        GridView gridView = (GridView) contentView.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 and platform ids at 1, so the first cell gives id 1.
                clickPlatform(position + 1);
            }
        });
        ShareListAdapter mAdapter = new ShareListAdapter(getContext(), getPlatformList());
        gridView.setAdapter(mAdapter);
        platformWindow = new PopupWindow(contentView);
        // Full screen width and a height of 200 dp converted to pixels.
        platformWindow.setWidth(GetDeviceInfo.getScreenWidth(getContext()));
        platformWindow.setHeight(Utils.dip2px(getContext(), 200.0f));
        platformWindow.setOutsideTouchable(true);
        platformWindow.setFocusable(true);
        // An empty background drawable lets outside touches and the back key close the window on
        // older Android versions.
        platformWindow.setBackgroundDrawable(new BitmapDrawable());
        platformWindow.setAnimationStyle(R.style.ContextMenuAnim);
        platformWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming from chooseLivePlatform however the window was closed.
                Utils.backgroundAlpha(getActivity(), 1.0f);
            }
        });
    }

    //获取平台列表
    private List<ShareListAdapter.ViewContent> getPlatformList() {
        // Pairs each name with the icon at the same index, so the icon array needs at least as
        // many entries as the name array.
        String[] platformName = getResources().getStringArray(R.array.live_platform_name);
        TypedArray icons = getResources().obtainTypedArray(R.array.live_platform_icon);
        Object[][] objects = new Object[platformName.length][2];

        for (int i = 0; i < objects.length; i++) {
            objects[i][0] = platformName[i];
            objects[i][1] = icons.getDrawable(i);
        }
        icons.recycle();

        List<ShareListAdapter.ViewContent> list = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            ShareListAdapter.ViewContent viewContent = new ShareListAdapter.ViewContent((String) objects[i][0], (Drawable) objects[i][1]);
            list.add(viewContent);
        }
        return list;
    }

    //点击平台
    private void clickPlatform(int livePlatformId) {
        // Dismissing first runs the dismiss listener, which restores the background.
        platformWindow.dismiss();
        // The activity keeps the id for getPlatformId, and the shared content gets it too for
        // confirm.
        listener.setPlatformId(livePlatformId);
        livePlatformContent.platformId = livePlatformId;

        TypedArray icons = getResources().obtainTypedArray(R.array.live_platform_icon);
        txtLivePlatform.setText(getResources().getStringArray(R.array.live_platform_name)[livePlatformId - 1]);
        imgLivePlatformIcon.setImageDrawable(icons.getDrawable(livePlatformId - 1));
        imgLivePlatformIcon.setVisibility(View.VISIBLE);
        icons.recycle();

        String[] results = getActivity().getResources().getStringArray(R.array.live_platform_configure);
        txtLivePlatformName.setText(results[livePlatformId - 1]);

        loadPlatformFragment(livePlatformId);
        fragmentContainer.setVisibility(View.VISIBLE);
        //只有ID为6的平台才手动配置
        if(livePlatformId == 6){
            lyLivePlatformConfigure.setVisibility(View.VISIBLE);
            editLiveCode.setEnabled(true);
            editPlatformUrl.setEnabled(true);
            editRtmpUrl.setEnabled(true);
        }else {
            // For ids 1 to 5 the manual fields are hidden and locked. The login fragment fills
            // them through the handler, and the remove-fragment message brings the row back.
            lyLivePlatformConfigure.setVisibility(View.GONE);
            editLiveCode.setEnabled(false);
            editPlatformUrl.setEnabled(false);
            editRtmpUrl.setEnabled(false);
        }
    }

    /**
     * Ids 1 to 5 each get a new login fragment that replaces the container contents. Any other id
     * removes the fragment loaded earlier, if there is one, and clears the reference.
     */
    private void loadPlatformFragment(int livePlatformId) {
        boolean needRemove = false;
        switch (livePlatformId) {
            case 1:
                currentFragment = new PlatformDouyuLogin();
                break;
            case 2:
                currentFragment = new PlatformPandaLogin();
                break;
            case 3:
                currentFragment = new PlatformBilibiliLogin();
                break;
            case 4:
                currentFragment = new PlatformLeCloudLogin();
                break;
            case 5:
                currentFragment = new PlatformBfCloudLogin();
                break;
            default:
                needRemove = true;
                break;
        }

        // The removal check comes first because currentFragment still holds the previous fragment
        // when the default branch ran.
        if (currentFragment != null && needRemove) {
            getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
            currentFragment = null;
        } else if (currentFragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, currentFragment).commit();
        }
    }

    //修改平台参数
    private void httpRequestPlatformSet(String eventId, final int platformId, final String pushUrl, final String platformUrl) {
        HttpLivePlatform httpLivePlatform = new HttpLivePlatform(getContext(), "server.example");
        httpLivePlatform.setParam(eventId, platformId, pushUrl, platformUrl);
        httpLivePlatform.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A screen the user has already left has nothing to tell or close.
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getContext(), R.string.configure_success, Toast.LENGTH_SHORT).show();
                // The result carries id, platform URL and push URL in that argument order; the
                // activity finishes only after the server accepted the change.
                getActivity().setResult(Activity.RESULT_OK, EventEditActivity.getIntentPlatform(platformId, platformUrl, pushUrl));
                getActivity().finish();
            }

            @Override
            public void error(String result) {
                // Same guard as success: replies that arrive after the fragment left its activity
                // are dropped.
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                if (!isAdded()) {
                    return;
                }
                dismissPopupWindow();
                Toast.makeText(getContext(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        // Sends the request; one of the three callbacks above reports the outcome.
        httpLivePlatform.start();
    }

    /**
     * An inner class, so it reads and writes the enclosing fragment's views and content directly;
     * the what codes 100 to 106 name its message kinds.
     */
    public class PlatformHandler extends BaseHandler {
        public static final int WHAT_UPDATE_RTMP_URL = 100;
        public static final int WHAT_UPDATE_RTMP_CODE = 101;
        public static final int WHAT_UPDATE_PLATFORM_URL = 102;
        public static final int WHAT_HIDE_POPUP_WINDOW = 103;
        public static final int WHAT_SHOW_POPUP_WINDOW = 104;
        public static final int WHAT_TOAST_MSG = 105;
        public static final int WHAT_REMOVE_FRAGMENT = 106;


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_UPDATE_RTMP_URL:
                    if (msg.obj != null) {
                        editRtmpUrl.setText(msg.obj.toString());
                    }
                    break;
                case WHAT_UPDATE_RTMP_CODE:
                    if (msg.obj != null) {
                        editLiveCode.setText(msg.obj.toString());
                    }
                    break;
                case WHAT_UPDATE_PLATFORM_URL:
                    if (msg.obj != null) {
                        editPlatformUrl.setText(msg.obj.toString());
                    }
                    break;
                case WHAT_HIDE_POPUP_WINDOW:
                    dismissPopupWindow();
                    break;
                case WHAT_SHOW_POPUP_WINDOW:
                    if (msg.obj != null) {
                        showLoadWindow(msg.obj.toString());
                    }
                    break;
                case WHAT_TOAST_MSG:
                    if (msg.obj != null) {
                        Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Does not detach the login fragment; it only hides its container and shows the
                // manual row, and only when a login fragment was loaded.
                case WHAT_REMOVE_FRAGMENT:
                    if (currentFragment != null) {
                        lyLivePlatformConfigure.setVisibility(View.VISIBLE);
                        fragmentContainer.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        @Override
        protected void confirm() {
            super.confirm();
            // All three fields must be non-empty; otherwise a toast is shown and nothing is saved.
            if (!editRtmpUrl.getText().toString().isEmpty() && !editLiveCode.getText().toString().isEmpty() && !editPlatformUrl.getText().toString().isEmpty()) {
                String rtmpUrl = editRtmpUrl.getText().toString();
                if (rtmpUrl.charAt(rtmpUrl.length() - 1) != '/') {
                    livePlatformContent.pushUrl = rtmpUrl + "/" + editLiveCode.getText().toString();
                } else {
                    livePlatformContent.pushUrl = rtmpUrl + editLiveCode.getText().toString();
                }
                // Edit mode saves on the server and sets the result in its success callback;
                // create mode returns the values right away in the same order.
                if (!listener.isCreate()) {
                    showLoadWindow(getString(R.string.common_setting_notice));
                    httpRequestPlatformSet(listener.getEventId(), livePlatformContent.platformId, livePlatformContent.pushUrl, editPlatformUrl.getText().toString());
                } else {
                    getActivity().setResult(Activity.RESULT_OK, EventCreateActivity.getIntentPlatform(livePlatformContent.platformId, editPlatformUrl.getText().toString(), livePlatformContent.pushUrl));
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.content_is_empty), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void cancel() {
            super.cancel();
            // Finishes without a result, so the caller receives RESULT_CANCELED.
            getActivity().finish();
        }

        @Override
        protected void back() {
            super.back();
        }

        /**
         * 更新服务器地址
         *
         * @param rtmpUrl 服务器地址
         */
        public void sendMessageUpdateRtmpUrl(String rtmpUrl) {
            // Each sendMessage method wraps its value in a message for handleMessage; messages run
            // in the order they were sent.
            obtainMessage(WHAT_UPDATE_RTMP_URL, rtmpUrl).sendToTarget();
        }

        /**
         * 更新直播码
         *
         * @param rtmpCode 直播码
         */
        public void sendMessageUpdateRtmpCode(String rtmpCode) {
            obtainMessage(WHAT_UPDATE_RTMP_CODE, rtmpCode).sendToTarget();
        }

        /**
         * 更新平台地址
         *
         * @param platformUrl 平台地址
         */
        public void sendMessageUpdatePlatformUrl(String platformUrl) {
            obtainMessage(WHAT_UPDATE_PLATFORM_URL, platformUrl).sendToTarget();
        }

        /**
         * 隐藏加载框
         */
        public void sendMessageHidePopupWindow() {
            obtainMessage(WHAT_HIDE_POPUP_WINDOW).sendToTarget();
        }

        /**
         * 显示加载框
         */
        public void sendMessageShowPopupWindow(String msg) {
            obtainMessage(WHAT_SHOW_POPUP_WINDOW, msg).sendToTarget();
        }

        /**
         * 弹出Toast提示
         */
        public void sendMessageToastMessage(String msg) {
            obtainMessage(WHAT_TOAST_MSG, msg).sendToTarget();
        }

        /**
         * 移除Fragment
         */
        public void sendMessageRemoveFragment(){
            obtainMessage(WHAT_REMOVE_FRAGMENT).sendToTarget();
        }
    }

    /**
     * Contract the host activity must fulfil: it receives the handler, answers the mode, event id
     * and saved content, and stores the chosen platform id.
     */
    public interface LivePlatformFragmentListener {
        /**
         * 设置Handler
         *
         * @param platformHandler Handler
         */
        void setHandler(PlatformHandler platformHandler);

        /**
         * 判断是否是创建活动
         *
         * @return true代表是，false代表不是
         */
        boolean isCreate();

        /**
         * 获取活动ID
         *
         * @return 活动ID
         */
        String getEventId();

        /**
         * 设置平台参数
         *
         * @param platformId 平台参数
         */
        void setPlatformId(int platformId);

        /**
         * 获取直播平台的配置参数
         */
       LivePlatformContent getLivePlatformContent();

    }

}
