/*
 * Shows and edits the settings of one box, identified by addr: its name, network mode, video
 * quality, signal format and a new-version badge. Each row is filled from values stored in
 * SharedPrefUtils under addr, first when the activity is created and again when that row's
 * sub-screen returns RESULT_OK. Each row opens its own screen under a distinct request code, and
 * the host activity forwards the results to onActivityResult. Renaming and unbinding are reported
 * to this screen's caller through setResult. Reboot only posts an EventBus event after
 * confirmation. The version check asks an update server and compares its reply with the stored
 * software version.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.NetworkStateSetAction;
import com.belnetix.livebox.action.SignalFormatSetAction;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpSystemUpdate;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;
import com.jauker.widget.BadgeView;

import org.greenrobot.eventbus.EventBus;

public class LiveBoxSetFragment extends Fragment implements View.OnClickListener {

    private final String TAG = LiveBoxSetFragment.class.getSimpleName();

    /**
     * Codes come from RequestCodeGenerate rather than constants. They are made once for the class,
     * so a fragment recreated while a sub-screen is open still matches that sub-screen's result.
     */
    private static final int REQUEST_CODE_BOX_NAME = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_BOX_NETWORK = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_BOX_VIDEO = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_BOX_SIGNAL = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_BOX_UNBIND = RequestCodeGenerate.getInstance().generate();
    private static final int REQUEST_CODE_BOX_VERSION = RequestCodeGenerate.getInstance().generate();

    private RelativeLayout lyBoxName;
    private RelativeLayout lyNetworkSet;
    private RelativeLayout lyVideoSet;
    private RelativeLayout lySignalFormatSet;
    private RelativeLayout lyDeviceVersion;
    private RelativeLayout lyUnbindBox;
    private RelativeLayout lyRebootBox;

    /**
     * This is the arrow in the device-version row. The new-version badge is attached to it.
     */
    private ImageView imgNewVision;

    private TextView txtLiveName;
    private TextView txtNetworkMode;
    private TextView txtVideoMode;
    private TextView txtSignalFormatMode;

    /**
     * This is the key for every stored setting read here, and it is passed to each sub-screen.
     */
    private String addr;
    private String name;

    private BadgeView badgeView;

    private static final String EXTRA_ADDR = "extra.addr";
    private static final String EXTRA_NAME = "extra.name";

    /**
     * Passing the values as arguments rather than fields means a recreated fragment still gets
     * them; onCreate reads them back.
     */
    public static LiveBoxSetFragment getInstance(String addr, String name) {

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ADDR, addr);
        bundle.putString(EXTRA_NAME, name);
        LiveBoxSetFragment fragment = new LiveBoxSetFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // If there are no arguments, or a key is absent, addr or name stays null.
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_ADDR)) {
                addr = bundle.getString(EXTRA_ADDR);
            }
            if (bundle.containsKey(EXTRA_NAME)) {
                name = bundle.getString(EXTRA_NAME);
            }
        }

        // Only one badge exists per fragment. It is attached to a view only when a newer version
        // is reported.
        badgeView = new BadgeView(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are set here, and every update method writes to them. The update methods
        // must therefore not run before this; onActivityCreated comes after onCreateView.
        View view = inflater.inflate(R.layout.fragment_live_set, container, false);

        lyBoxName = (RelativeLayout) view.findViewById(R.id.lyBoxName);
        lyBoxName.setOnClickListener(this);
        lyNetworkSet = (RelativeLayout) view.findViewById(R.id.lyNetWorkSet);
        lyNetworkSet.setOnClickListener(this);
        lyVideoSet = (RelativeLayout) view.findViewById(R.id.lyVideoSet);
        lyVideoSet.setOnClickListener(this);
        lySignalFormatSet = (RelativeLayout) view.findViewById(R.id.lySignalFormatSet);
        lySignalFormatSet.setOnClickListener(this);
        lyDeviceVersion = (RelativeLayout) view.findViewById(R.id.lyDeviceVersion);
        lyDeviceVersion.setOnClickListener(this);
        lyUnbindBox = (RelativeLayout) view.findViewById(R.id.lyUnbindBox);
        lyUnbindBox.setOnClickListener(this);
        lyRebootBox = (RelativeLayout) view.findViewById(R.id.lyRebootBox);
        lyRebootBox.setOnClickListener(this);

        txtLiveName = (TextView) view.findViewById(R.id.txtLiveName);
        txtLiveName.setText(name);
        txtNetworkMode = (TextView) view.findViewById(R.id.txtNetWorkMode);
        txtVideoMode = (TextView) view.findViewById(R.id.txtVideoMode);
        txtSignalFormatMode = (TextView) view.findViewById(R.id.txtSignalFormatMode);

        imgNewVision = (ImageView) view.findViewById(R.id.imgArrowRight6);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "resultCode:%d, requestCode:%d", resultCode, requestCode);

        // A cancelled or failed sub-screen leaves every row as it was.
        if (resultCode != Activity.RESULT_OK) {
            return ;
        }

        if (requestCode == REQUEST_CODE_BOX_VIDEO) {
            updateLiveQuality();
        } else if (requestCode == REQUEST_CODE_BOX_NAME) {
            updateBoxName();
            // Activity.setResult keeps only the last call. A later unbind result replaces this
            // one.
            getActivity().setResult(Activity.RESULT_OK, BoxActivity.getBoxActivityIntent(false, true));
        } else if (requestCode == REQUEST_CODE_BOX_NETWORK) {
            updateNetworkMode();
        } else if (requestCode == REQUEST_CODE_BOX_SIGNAL) {
            updateSignalFormat();
        } else if (requestCode == REQUEST_CODE_BOX_UNBIND) {
            // Unbinding finishes this screen at once with its own result, so the caller sees it
            // without a back press.
            getActivity().setResult(Activity.RESULT_OK, BoxActivity.getBoxActivityIntent(true, false));
            getActivity().finish();
        } else if (requestCode == REQUEST_CODE_BOX_VERSION) {
            // Re-running the check lets the badge change after the version screen returns.
            checkBoxUpdate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The name row is not refreshed here; onCreateView already filled it from the arguments.
        checkBoxUpdate();
        updateLiveQuality();
        updateNetworkMode();
        updateSignalFormat();
    }

    @Override
    public void onClick(View v) {
        // Every sub-screen gets addr. Only the name screen also gets the current name, and reboot
        // opens a dialog instead of a screen.
        switch (v.getId()){
            case R.id.lyBoxName:
                LiveTextActivity.startBoxForResult(getActivity(), addr, name, REQUEST_CODE_BOX_NAME);
                break;
            case R.id.lyNetWorkSet:
                NetworkSetActivity.startForResult(getActivity(), addr, REQUEST_CODE_BOX_NETWORK);
                break;
            case R.id.lyVideoSet:
                VideoSetActivity.startForResult(getActivity(), addr, REQUEST_CODE_BOX_VIDEO);
                break;
            case R.id.lySignalFormatSet:
                SignalFormatSetActivity.startForResult(getActivity(), addr, REQUEST_CODE_BOX_SIGNAL);
                break;
            case R.id.lyDeviceVersion:
                DeviceVersionActivity.startForResult(getActivity(), addr, REQUEST_CODE_BOX_VERSION);
                break;
            case R.id.lyUnbindBox:
                UnbindBoxActivity.startForResult(getActivity(), addr, REQUEST_CODE_BOX_UNBIND);
                break;
            case R.id.lyRebootBox:
                displayDialogRebootBox();
                break;
            default:
                break;
        }
    }

    /**
     * If no version is stored, or swVersion is empty, no request is sent and the badge keeps its
     * state.
     */
    private void checkBoxUpdate() {

        if( SharedPrefUtils.getBoxVersion(addr) != null) {
            SharedPrefUtils.BoxVersion boxVersion = SharedPrefUtils.getBoxVersion(addr);
            if (!boxVersion.swVersion.isEmpty()) {
                httpRequest(boxVersion.swVersion);
            }
        }
    }

    private void displayDialogRebootBox() {

        // Cancel has a null listener, so it only dismisses the dialog. Confirm posts SystemReboot
        // for addr and waits for no reply here.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.notice)
                .setMessage(R.string.title_reboot_box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new BoxEvent.SystemReboot(addr));
                    }
                }).show();
    }


    private void updateBoxName() {
        // Kept in name too, so the name screen opens with the current name.
        name = SharedPrefUtils.getBoxName(addr);
        txtLiveName.setText(name);
    }

    private void updateNetworkMode() {
        int netWorkType = SharedPrefUtils.getNetworkType(addr);
        // Only type 2 shows the Wi-Fi label. Any other stored value, none included, is the network
        // card, as NetworkSetFragment reads it.
        txtNetworkMode.setText(netWorkType == NetworkStateSetAction.NETWORK_TYPE_WIFI ?
                getString(R.string.wifi) : getString(R.string.network_card));
    }

    /**
     * The stored quality is looked up in valueArray, and the description at the same index is
     * shown, so both arrays must keep the same length and order. For example, a stored value equal
     * to the second entry shows the second description. If nothing matches, the text is left
     * unchanged.
     */
    private void updateLiveQuality() {
        int liveQuality = SharedPrefUtils.getLiveQuality(addr);
        String[] describeArray = getResources().getStringArray(R.array.video_mode_describe);
        int[] valueArray = getResources().getIntArray(R.array.video_mode_value);

        for (int i = 0; i < valueArray.length; i++) {
            if (liveQuality == valueArray[i]) {
                txtVideoMode.setText(describeArray[i]);
                break;
            }
        }
    }

    private void updateSignalFormat() {
        int signalFormatMode = SharedPrefUtils.getSignalFormatMode(addr);
        // Any value other than MODE_AUTO, unknown ones included, is shown as manual.
        if (signalFormatMode == SignalFormatSetAction.MODE_AUTO) {
            txtSignalFormatMode.setText(R.string.mode_auto);
        } else {
            txtSignalFormatMode.setText(R.string.mode_manual);
        }
    }

    /**
     * A new request object is made on each call. versionCode is final so the callback can compare
     * the reply against it.
     */
    private void httpRequest(final String versionCode) {
        final HttpSystemUpdate volley = new HttpSystemUpdate(getContext(), "update-server.example");
        volley.setParam(versionCode, HttpSystemUpdate.DEVICE_LIVE_BOX);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A fragment left before the reply has no resources to draw the badge with.
                if (!isAdded()) return;
                // Versions compare part by part as numbers: "1.10" ranks above "1.9". A null
                // version from the server hides the badge.
                if (volley.getVersionCode() != null && Utils.compareVersion(volley.getVersionCode(), versionCode) > 0) {
                    // These calls attach the badge to the right of the arrow and centre it
                    // vertically.
                    badgeView.setBadgeMargin(0,0,16,0);
                    badgeView.setTargetView(imgNewVision);
                    badgeView.setText(getString(R.string.new_version));
                    badgeView.setBackground(10, getResources().getColor(R.color.red));
                    badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    // If the reported version is not newer, any badge shown by an earlier check is
                    // hidden.
                    badgeView.setVisibility(View.GONE);
                }
            }

            // A failed request or a cookie error leaves the badge as it was.
            @Override
            public void error(String string) {

            }

            @Override
            public void cookieError() {

            }
        });
        volley.start();
    }
}
