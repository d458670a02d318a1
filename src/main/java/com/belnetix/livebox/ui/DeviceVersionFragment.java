/*
 * Shows one live box's address as its serial, along with its software and hardware versions. It
 * checks the update server for newer firmware and follows the upgrade's download progress. Cached
 * versions from SharedPrefUtils fill the screen once the activity exists. While resumed, EventBus
 * updates for this box replace those versions, drive the connection displays and move the progress
 * bar. A newer server version is posted as an Upgrade event and reveals the upgrade panel, and
 * later progress updates are turned into downloaded and total sizes from the package size stored
 * then. On pause the shown versions are cached again, and a successful upgrade sets RESULT_OK on
 * the hosting activity.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.UpgradeStateUpdateAction;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpSystemUpdate;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置-关于设备
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link DeviceVersionFragment#newInstance(String)} factory method to
 * create an instance of this fragment.
 */
public class DeviceVersionFragment extends BaseFragment {

    private final String TAG = "DeviceVersionFragment";

    private static final String ARG_ADDR = "addr";

    /**
     * The new-version, download-size and log views sit in layoutUpgrade, which is made visible
     * only when a newer version is found and hidden again on success.
     */
    private TextView txtSn, txtSwVersion, txtHwVersion, txtDownloadSize, txtNewVersion, txtUpgradeLog;
    private ProgressBar progressBar;
    private RelativeLayout layoutUpgrade;
    private Button btnCheckUpdate;

    private String addr;
    /**
     * Null until a DeviceVersionUpdate for this box arrives, and set back to null if one comes
     * without a software version.
     */
    private String currentVersion;//用于检查版本号
    /**
     * Package size from the server reply, treated as bytes. It stays zero until a newer version is
     * found, so any earlier progress update reads 0Byte / 0Byte.
     */
    private long packetSize;//用于计算升级包大小

    public DeviceVersionFragment() {
        // Required empty public constructor
    }

    /**
     * The address travels in the arguments bundle, so it survives the fragment being recreated.
     */
    public static DeviceVersionFragment newInstance(String addr) {
        DeviceVersionFragment fragment = new DeviceVersionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR, addr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_version, container, false);

        txtSn = (TextView) view.findViewById(R.id.txtSn);
        txtSwVersion = (TextView) view.findViewById(R.id.txtSwVersion);
        txtHwVersion = (TextView) view.findViewById(R.id.txtHwVersion);

        layoutUpgrade = (RelativeLayout) view.findViewById(R.id.layoutUpgrade);
        txtNewVersion = (TextView) view.findViewById(R.id.txtNewVersion);
        txtDownloadSize = (TextView) view.findViewById(R.id.txtDownloadSize);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        txtUpgradeLog = (TextView) view.findViewById(R.id.txtUpgradeLog);
        btnCheckUpdate = (Button) view.findViewById(R.id.btnCheckUpdate);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });

        return view;
    }

    @Override
    protected String getSn() {
        return addr;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the views exist. The versions come from the cache
        // written in onPause and are replaced once the box reports its own.
        txtSn.setText(addr);
        txtSwVersion.setText(SharedPrefUtils.getBoxVersion(addr).swVersion);
        txtHwVersion.setText(SharedPrefUtils.getBoxVersion(addr).hwVersion);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps each registration matched, since the
        // default EventBus rejects a second registration of the same subscriber.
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

        // Caches the versions now shown, so onActivityCreated can show them straight away the next
        // time this box is opened. Done on pause: the settings screen reads them when it gets this
        // screen's result, before this screen is destroyed.
        SharedPrefUtils.BoxVersion boxVersion = new SharedPrefUtils.BoxVersion();
        if (txtSwVersion.getText().toString() != null) {
            boxVersion.swVersion = txtSwVersion.getText().toString();
        }
        if (txtHwVersion.getText().toString() != null) {
            boxVersion.hwVersion = txtHwVersion.getText().toString();
        }
        SharedPrefUtils.setBoxVersion(addr, boxVersion);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.DeviceVersionUpdate deviceVersion) {
        if (!deviceVersion.addr.equals(addr)) return;

        // A null field keeps the text already shown, such as the cached value, instead of blanking
        // it.
        if (deviceVersion.swVersion != null) {
            txtSwVersion.setText(deviceVersion.swVersion);
        }
        if (deviceVersion.hwVersion != null) {
            txtHwVersion.setText(deviceVersion.hwVersion);
        }

        // Stored even when null, unlike the text views, so checkUpdate then asks the user to wait.
        currentVersion = deviceVersion.swVersion;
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.UpgradeStateUpdate upgradeStateUpdate) {
        // Updates for other boxes are dropped.
        if (!upgradeStateUpdate.addr.equals(addr)) return;

        System.out.println(upgradeStateUpdate.toString());

        // Success hides the upgrade panel and sets RESULT_OK, which DeviceVersionActivity returns
        // to its caller. Failure shows the description carried by the event. Any other state
        // counts as progress.
        if (upgradeStateUpdate.state == UpgradeStateUpdateAction.STATE_SUCCESS) {
            btnCheckUpdate.setText(R.string.upgrade_success);
            layoutUpgrade.setVisibility(View.GONE);

            getActivity().setResult(Activity.RESULT_OK);
        } else if (upgradeStateUpdate.state == UpgradeStateUpdateAction.STATE_FAIL) {
            btnCheckUpdate.setText(R.string.upgrade_fail);
            Toast.makeText(getContext(), upgradeStateUpdate.des, Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setProgress(upgradeStateUpdate.progress);
            btnCheckUpdate.setText(R.string.upgrading);

            // Downloaded bytes are estimated from the percentage, multiplying before dividing so
            // small values are not lost. With packetSize 3145728 and progress 50, this gives
            // 1572864.
            long currentDownloadSize = packetSize * upgradeStateUpdate.progress / 100;
            String currentSize;
            // Each value takes the largest unit it reaches and is rounded down: 1048576 and up in
            // MB, 1024 and up in KB, and bytes below that. So 1572864 shows as 1MB.
            if (currentDownloadSize >= 1024 * 1024) {
                currentSize = currentDownloadSize / (1024 * 1024) + "MB";
            } else if (currentDownloadSize >= 1024) {
                currentSize = currentDownloadSize / 1024 + "KB";
            } else {
                currentSize = currentDownloadSize + "Byte";
            }

            String totalSize;
            // The total uses the same scale, so the label reads, for example, 1MB / 3MB.
            if (packetSize >= 1024 * 1024) {
                totalSize = packetSize / (1024 * 1024) + "MB";
            } else if (packetSize >= 1024) {
                totalSize = packetSize / 1024 + "KB";
            } else {
                totalSize = packetSize + "Byte";
            }

            txtDownloadSize.setText(currentSize + " / " + totalSize);
        }
    }

    /**
     * 检查版本
     */
    private void checkUpdate() {
        // A press before the box has reported its version only shows a try-later toast.
        if(currentVersion == null) {
            Toast.makeText(getContext(), getString(R.string.try_for_a_while), Toast.LENGTH_SHORT).show();
        } else {
            httpRequest(currentVersion);
        }
    }

    /**
     * http 升级检查
     *
     * @param versionCode 当前版本
     */
    private void httpRequest(String versionCode) {
        // The object is final because the callback, run when the reply arrives, reads the version,
        // size, description and download path from it.
        final HttpSystemUpdate volley = new HttpSystemUpdate(getContext(), "update-host.example");
        volley.setParam(versionCode, HttpSystemUpdate.DEVICE_LIVE_BOX);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // A screen left before the reply has no context to show it in.
                if (!isAdded()) return;
                // Versions are compared part by part as numbers; only a strictly greater remote
                // version starts an upgrade.
                if (volley.getVersionCode() != null && Utils.compareVersion(volley.getVersionCode(), versionCode) > 0) {//升级
                    // Stored before the Upgrade event is posted, so the progress updates that
                    // follow can compute sizes.
                    packetSize = volley.getDownloadSize();

                    txtNewVersion.setText(volley.getVersionCode());
                    txtUpgradeLog.setText(volley.getDescribe());

                    // The Upgrade event carries the address, download path and new version. The
                    // button is then disabled so this screen cannot ask for a second upgrade.
                    EventBus.getDefault().post(new BoxEvent.Upgrade(addr, volley.getDownloadPath(), volley.getVersionCode()));
                    btnCheckUpdate.setText(R.string.ready_for_upgrade);
                    btnCheckUpdate.setEnabled(false);
                    layoutUpgrade.setVisibility(View.VISIBLE);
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
