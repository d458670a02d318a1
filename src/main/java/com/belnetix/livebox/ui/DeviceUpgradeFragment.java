/*
 * Shows the upgrade progress of one live box, chosen by the address given to newInstance, and
 * starts a firmware upgrade when asked. While resumed, it subscribes to the default EventBus and
 * asks for the box's Bluetooth state. Connection updates drive the base class's connecting, scan
 * and not-found displays, version updates store the box's software version, and upgrade-state
 * updates move the progress bar and button text. A button press sends the stored version to the
 * update server. Only a newer remote version is passed on, as an Upgrade event carrying its
 * download path. Events for any other address are ignored.
 */
package com.belnetix.livebox.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.UpgradeStateUpdateAction;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpSystemUpdate;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置-设备升级
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link DeviceUpgradeFragment#newInstance(String)} factory method to
 * create an instance of this fragment.
 */
public class DeviceUpgradeFragment extends BaseFragment {

    private final String TAG = "DeviceUpgradeFragment";

    /**
     * Argument key shared by newInstance and onCreate; both must use the same string, or addr
     * stays null.
     */
    private static final String ARG_ADDR = "addr";

    private ProgressBar progressBar;
    private TextView txtUpdateVersion;
    private Button btnUpdate;

    /**
     * Address of the box this screen serves, compared against every incoming event. If it is null,
     * equals returns false for every event, so all of them are dropped.
     */
    private String addr;
    /**
     * Stays null until a DeviceVersionUpdate for this box arrives; checkUpdate will not query the
     * server while it is null.
     */
    private String currentVersionCode;//用于检查版本号

    public DeviceUpgradeFragment() {
        // Required empty public constructor
    }

    /**
     * The address is kept in the arguments bundle, not only in a field, so it is restored when the
     * system recreates the fragment.
     */
    public static DeviceUpgradeFragment newInstance(String addr) {
        DeviceUpgradeFragment fragment = new DeviceUpgradeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR, addr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built through the empty constructor, addr stays
        // null.
        if (getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_upgrade, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        txtUpdateVersion = (TextView) view.findViewById(R.id.txtUpdateVersion);
        btnUpdate = (Button) view.findViewById(R.id.btnUpdate);
        // The click only checks for an update; the upgrade itself is started from the server reply
        // in httpRequest.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps each registration matched. Events
        // reach this screen only while it is in the foreground, and the default EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);//订阅

        // The state request is posted 200 ms later on the main thread, after registration, so a
        // state update sent in answer can reach the subscribers below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateGet(addr));
            }
        }, 200);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);//撤销订阅
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.UpgradeStateUpdate upgradeStateUpdate) {
        // Updates for other boxes are dropped.
        if (!upgradeStateUpdate.addr.equals(addr)) return;

        System.out.println(upgradeStateUpdate.toString());

        // Success fills the bar with the final progress. Failure changes only the label and leaves
        // the bar where it stopped. Any other state counts as still running.
        if (upgradeStateUpdate.state == UpgradeStateUpdateAction.STATE_SUCCESS) {
            progressBar.setProgress(upgradeStateUpdate.progress);
            btnUpdate.setText(R.string.upgrade_success);
        } else if (upgradeStateUpdate.state == UpgradeStateUpdateAction.STATE_FAIL) {
            btnUpdate.setText(R.string.upgrade_fail);
        } else {
            progressBar.setProgress(upgradeStateUpdate.progress);
            btnUpdate.setText(R.string.upgrading);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.DeviceVersionUpdate deviceVersion) {
        if (!deviceVersion.addr.equals(addr)) return;

        // Stored even when null, which sends checkUpdate back to the try-later toast.
        currentVersionCode = deviceVersion.swVersion;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BluetoothConnectStateUpdate bluetoothConnectStateUpdate) {
        if (!bluetoothConnectStateUpdate.addr.equals(addr)) return;

        // Disconnected posts a reconnect request. Connected dismisses the base class popup and
        // posts StateEnableSet for the version page. The other three listed states call the
        // matching base class display, and any other status is ignored.
        switch (bluetoothConnectStateUpdate.leStatus) {
            case BluetoothService.LE_STATUS_DISCONNECTED:
                LogUtils.d(TAG, "直播盒子未连接");
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true, addr));//手动重新连接

                break;

            case BluetoothService.LE_STATUS_CONNECTED:
                LogUtils.d(TAG, "直播盒子已连接");
                dismissPopupWindow();

                EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_VERSION));

                break;

            case BluetoothService.LE_STATUS_CONNECTING:
                showStartConnecting();

                break;

            case BluetoothService.LE_STATUS_NOT_FOUND:
                showDeviceNotFound();

                break;

            case BluetoothService.LE_STATUS_START_SCAN:
                showStartScan();

                break;
        }
    }

    /**
     * 检查版本
     */
    private void checkUpdate() {
        // A press before the box has reported its version only shows a try-later toast.
        if (currentVersionCode == null) {
            Toast.makeText(getContext(), getString(R.string.try_for_a_while), Toast.LENGTH_SHORT).show();
        } else {
            httpRequest(currentVersionCode);
        }
    }

    /**
     * http 升级检查
     *
     * @param versionCode 当前版本
     */
    private void httpRequest(String versionCode) {
        // The object is final because the callback, run when the reply arrives, reads the version
        // code and download path from it.
        final HttpSystemUpdate volley = new HttpSystemUpdate(getContext(), "update-host.example");
        // Sends the box's current version together with the live box device type.
        volley.setParam(versionCode, HttpSystemUpdate.DEVICE_LIVE_BOX);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A screen left before the reply has no context to show it in.
                if (!isAdded()) return;
                // The versions are compared part by part as numbers. For example, "2.10" against
                // "2.9" gives a positive result. An equal or lower remote version only shows the
                // newest-version toast.
                if (Utils.compareVersion(volley.getVersionCode(), versionCode) > 0) {//升级
                    // The Upgrade event carries the address, download path and new version. The
                    // button is then disabled so this screen cannot ask for a second upgrade.
                    EventBus.getDefault().post(new BoxEvent.Upgrade(addr, volley.getDownloadPath(), volley.getVersionCode()));
                    btnUpdate.setText(R.string.ready_for_upgrade);
                    btnUpdate.setEnabled(false);
                } else {
                    Toast.makeText(getContext(), R.string.live_box_is_newest_version, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(String result) {
                if (!isAdded()) return;
                // The error text from the request is shown as it is.
                Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {

            }
        });

        // The request is sent only here, after its parameters and callback are set.
        volley.start();
    }
}
