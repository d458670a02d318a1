/*
 * Runs a background Android service that links the phone to one Bluetooth LE box, turning EventBus
 * requests into box commands and box replies into EventBus updates. A connect request scans for
 * the wanted address for up to ten seconds and opens a GATT connection when that address is seen.
 * After service discovery, the notify characteristic is handed to MessageModel, which is then
 * started. Outgoing commands built by the Action classes come back through actionListener into
 * MessageModel's send queue, incoming notifications go to MessageModel, and actionListener's
 * update methods repost results as BoxEvent updates tagged with the connected address. leStatus is
 * the shared state: each change is posted as a BluetoothConnectStateUpdate, and connect or
 * disconnect requests are ignored while scanning or connecting. Adapter on and off broadcasts
 * resume a scan that had to wait for Bluetooth to be switched on or restarted.
 */
package com.belnetix.livebox.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.ActionListener;
import com.belnetix.livebox.action.BatteryGetAction;
import com.belnetix.livebox.action.CodingStateGetAction;
import com.belnetix.livebox.action.EventSetAction;
import com.belnetix.livebox.action.LiveQualityGetAction;
import com.belnetix.livebox.action.LiveQualitySetAction;
import com.belnetix.livebox.action.LiveStateGetAction;
import com.belnetix.livebox.action.LiveStateSetAction;
import com.belnetix.livebox.action.NetworkBwGetAction;
import com.belnetix.livebox.action.NetworkConfigGetAction;
import com.belnetix.livebox.action.NetworkStateGetAction;
import com.belnetix.livebox.action.NetworkStateSetAction;
import com.belnetix.livebox.action.RssiGetAction;
import com.belnetix.livebox.action.SignalFormatGetAction;
import com.belnetix.livebox.action.SignalFormatSetAction;
import com.belnetix.livebox.action.SignalStateGetAction;
import com.belnetix.livebox.action.SystemRebootAction;
import com.belnetix.livebox.action.TimeSetAction;
import com.belnetix.livebox.action.UpgradeAction;
import com.belnetix.livebox.action.VersionGetAction;
import com.belnetix.livebox.entity.BTMessage;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.entity.NetworkConfigEntity;
import com.belnetix.livebox.model.MessageModel;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BluetoothService extends Service {
    private final String TAG = "BluetoothService";
    private final boolean isPrintLog = true;
    /**
     * Connection states kept in leStatus and posted in BluetoothConnectStateUpdate. Negative
     * values are failures (adapter off, device not seen in the scan window), 0 to 2 follow the
     * GATT link, and 100 marks a scan in progress.
     */
    public static final int LE_STATUS_BLUETOOTH_DISABLED = -2;
    public static final int LE_STATUS_NOT_FOUND = -1;
    public static final int LE_STATUS_DISCONNECTED = 0;
    public static final int LE_STATUS_CONNECTING = 1;
    public static final int LE_STATUS_CONNECTED = 2;
    public static final int LE_STATUS_START_SCAN = 100;
    /**
     * The GATT service and notify characteristic that findService looks for; they are compared as
     * case-insensitive strings against what discovery returns.
     */
    public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Current connection state, one of the LE_STATUS_ values. It starts at DISCONNECTED in
     * initVariables and decides which requests the subscribers accept.
     */
    private int leStatus;
    /**
     * Created in onCreate, so it is bound to the service's main looper; it carries both toasts and
     * the scan timeout.
     */
    private ServiceHandler mHandler;

    /**
     * Moves toast text onto the handler's looper, so a toast can be requested from whatever thread
     * posted the triggering event.
     */
    private class ServiceHandler extends Handler {
        private static final int WHAT_TOAST = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_TOAST:
                    toast(msg.obj.toString());
                    break;
            }
        }

        public void sendMessageToast(String str) {
            obtainMessage(WHAT_TOAST, str).sendToTarget();
        }

        private void toast(String str) {
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Length of each scan window in milliseconds. When it elapses, scanRunnable stops the scan and
     * reports NOT_FOUND unless the target was seen.
     */
    private final int SCAN_PERIOD = 10 * 1000; // 10 second
    /**
     * Set when a scan found the adapter off and turned it on. The STATE_ON broadcast consumes the
     * flag and starts the scan again.
     */
    private boolean needConnectBt;
    /**
     * Set when service discovery failed and the adapter was switched off. The STATE_OFF broadcast
     * consumes the flag and scans, and that scan switches the adapter back on.
     */
    private boolean needRebootBt;
    /** Reconnects made since the link was last up, at most RECONNECT_MAX. */
    private int reconnectTimes;
    private final int RECONNECT_MAX = 3;
    /**
     * Address of the device whose GATT link is up. It is set on STATE_CONNECTED, cleared when a
     * disconnect is not retried, and tags every update that actionListener posts.
     */
    private String connectedDevice;
    /**
     * Address the last connect request asked for. Scan matching and reconnects use it, and it is
     * kept after a disconnect so a retry knows which device to reach.
     */
    private String needConnectDevice;
    /**
     * Last poll selection from a StateEnableSet event. It is null until one arrives, and while
     * null runStateTimerTask starts nothing.
     */
    private BoxEvent.StateEnableSet stateEnableSet;
    /**
     * Addresses seen during the current scan window, cleared at each scan start; scanRunnable
     * checks it to tell a miss from a hit.
     */
    private Set<String> scanedDevice;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Current GATT handle. connect replaces it and passes the same handle to MessageModel, and the
     * disconnect callback closes it.
     */
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * Long-lived poll actions, built once with actionListener. runStateTimerTask starts the
     * enabled ones and stopStateTimerTask stops all eleven.
     */
    private BatteryGetAction batteryGetAction;
    private LiveQualityGetAction liveQualityGetAction;
    private LiveStateGetAction liveStateGetAction;
    private SignalStateGetAction signalStateGetAction;
    private CodingStateGetAction codingStateGetAction;
    private RssiGetAction rssiGetAction;
    private NetworkBwGetAction networkBwGetAction;
    private NetworkStateGetAction networkStateGetAction;
    private NetworkConfigGetAction networkConfigGetAction;
    private VersionGetAction versionGetAction;
    private SignalFormatGetAction signalFormatGetAction;

    private MessageModel messageModel;
    private long recvTs;
    private long recvLen;
    private long sendTs;
    private long sendLen;
    /**
     * Bridge between the actions and the rest of the app. Commands to send go to MessageModel's
     * queue, and each update method reposts its values as a BoxEvent tagged with connectedDevice,
     * which is null once a disconnect was not retried.
     */
    private ActionListener actionListener = new ActionListener() {
        @Override
        public void queueSendMessageList(BTMessage btMessage) {
            super.queueSendMessageList(btMessage);
            // MessageModel holds the GATT handle and the characteristic, so outgoing messages are
            // queued there rather than written here.
            messageModel.addSendMessage(btMessage);
        }

        @Override
        public void updateVersion(String swVersion, String hwVersion, String sn) {
            super.updateVersion(swVersion, hwVersion, sn);
            EventBus.getDefault().post(new BoxEvent.DeviceVersionUpdate(swVersion, hwVersion, sn, connectedDevice));
        }

        @Override
        public void updateNetworkState(int networkType, String ssid, int status) {
            super.updateNetworkState(networkType, ssid, status);
            EventBus.getDefault().post(new BoxEvent.NetworkStateUpdate(networkType, ssid, status, connectedDevice));
        }

        @Override
        public void updateLiveState(boolean isStart) {
            super.updateLiveState(isStart);
            EventBus.getDefault().post(new BoxEvent.LiveStateUpdate(isStart, connectedDevice));
        }

        @Override
        public void updateBattery(int batteryLevel, int leftMinute) {
            super.updateBattery(batteryLevel, leftMinute);
            EventBus.getDefault().post(new BoxEvent.BatteryUpdate(batteryLevel, leftMinute, connectedDevice));
        }

        @Override
        public void updateRssi(int rssi) {
            super.updateRssi(rssi);
            EventBus.getDefault().post(new BoxEvent.RssiUpdate(rssi, connectedDevice));
        }

        @Override
        public void updateUpgrade(int progress, int state, String des) {
            super.updateUpgrade(progress, state, des);
            EventBus.getDefault().post(new BoxEvent.UpgradeStateUpdate(progress, state, des, connectedDevice));
        }

        @Override
        public void updateLiveQuality(int quality) {
            super.updateLiveQuality(quality);
            EventBus.getDefault().post(new BoxEvent.LiveQualityUpdate(quality, connectedDevice));
        }

        @Override
        public void updateBw(int bw) {
            super.updateBw(bw);
            EventBus.getDefault().post(new BoxEvent.NetWorkBwUpdate(connectedDevice, bw));
        }

        @Override
        public void updateNetworkConfig(NetworkConfigEntity eth, NetworkConfigEntity wlan) {
            super.updateNetworkConfig(eth, wlan);
            EventBus.getDefault().post(new BoxEvent.NetworkConfigUpdate(connectedDevice, eth, wlan));
        }

        @Override
        public void updateSignalState(int state) {
            super.updateSignalState(state);
            EventBus.getDefault().post(new BoxEvent.SignalStateUpdate(connectedDevice, state));
        }

        @Override
        public void updateCodingState(int state) {
            super.updateCodingState(state);
            EventBus.getDefault().post(new BoxEvent.CodingStateUpdate(connectedDevice, state));
        }

        @Override
        public void updateSignalFormat(int mode, int signalFormat) {
            super.updateSignalFormat(mode, signalFormat);
            EventBus.getDefault().post(new BoxEvent.SignalFormatUpdate(connectedDevice, mode, signalFormat));
        }
    };
    /**
     * Scan timeout posted by scanLeDevice(true). When the target is seen, scanLeDevice(false) in
     * onLeScan removes this runnable; if it still runs, the seen-address set decides whether
     * NOT_FOUND is posted.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // The scan is stopped before the check, so no result can arrive after the miss is
            // reported.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!scanedDevice.contains(needConnectDevice)) {
                leStatus = LE_STATUS_NOT_FOUND;
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, needConnectDevice));
            }
        }
    };
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Records every advertiser's address; the set absorbs repeated results for the same
        // device. On the requested address, the scan and its timeout are stopped and a GATT
        // connect starts.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            LogUtils.d(TAG, "Ble设备 name:" + device.getName() + ", address:" + device.getAddress() + ", type:" + device.getType() + ", rssi:" + rssi);
            scanedDevice.add(device.getAddress());

            if (needConnectDevice.equals(device.getAddress())) {
                scanLeDevice(false);
                connect(needConnectDevice);
            }
        }
    };
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.i(TAG, "status=" + status + " newStatus=" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                LogUtils.i(TAG, "Connected to GATT server.");
                // leStatus stays CONNECTING here; it becomes CONNECTED only after discovery, when
                // findService locates the notify characteristic.
                connectedDevice = gatt.getDevice().getAddress();
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.i(TAG, "Disconnected from GATT server.");
                leStatus = LE_STATUS_DISCONNECTED;
                // Tagged with the address being connected: connectedDevice is null when the link
                // never came up.
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, needConnectDevice));

                // Status 8 (connection timeout) and 133 trigger a reconnect, at most RECONNECT_MAX
                // times until the link is up again; then the disconnect stands.
                if ((status == 8 || status == 133) && reconnectTimes++ < RECONNECT_MAX) {
                    // Example: the first three drops with status 133 see reconnectTimes 0, 1 and 2
                    // and reconnect; the fourth sees 3, fails the test, and the else branch drops
                    // the handle. connect opens a fresh handle to the same address and posts
                    // CONNECTING.
                    mBluetoothGatt.close();
                    connect(needConnectDevice);
                } else {
                    mBluetoothGatt.close();
                    // Clearing connectedDevice makes BluetoothConnectStateGet answer for any
                    // address again and leaves later updates untagged.
                    mBluetoothGatt = null;
                    connectedDevice = null;
                }
                // Polls and the message queue stop on every disconnect, retried or not.
                // findService restarts the queue on the next full link, but polls restart only on
                // a new StateEnableSet.
                stopStateTimerTask();
                messageModel.stop();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a successful discovery reaches findService. If the expected service is missing
            // there, leStatus stays CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                findService(gatt.getServices());
                LogUtils.w(TAG, "onServicesDiscovered Success");
            } else if (mBluetoothGatt.getDevice().getUuids() == null) {
                LogUtils.w(TAG, "onServicesDiscovered Fail, received:" + status);

                // reboot Bluetooth
                mBluetoothAdapter.disable();
                // Trace: disabling broadcasts STATE_OFF, and the receiver sees this flag and calls
                // scanLeDevice(true). That call finds the adapter off, enables it and sets
                // needConnectBt, and STATE_ON then starts the scan for needConnectDevice.
                needRebootBt = true;
            } else {
                // With cached UUIDs the link is dropped instead, so the disconnect is reported and
                // the screens can connect again.
                mBluetoothGatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only logged; a failed write is neither retried nor reported from here.
            LogUtils.i(TAG, true, "onCharacteristicWrite " + (status == BluetoothGatt.GATT_SUCCESS ? "success:" : "fail:") + gatt.getDevice().getName() + " -> " + Utils.bytesToString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.i(TAG, true, "onCharacteristicChanged : " + gatt.getDevice().getName() + " -> " + Utils.bytesToHexString(characteristic.getValue()));

            // The raw bytes of each notification are handed to MessageModel as they arrive, with
            // no buffering in this class.
            messageModel.read(characteristic.getValue());
        }
    };

    /**
     * Registered in onCreate for adapter state changes. It resumes the scan deferred by
     * needConnectBt or needRebootBt; each flag is cleared before scanning so a later broadcast
     * does not scan twice.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields ERROR, which matches no case and is ignored, as are
            // intermediate states such as turning on.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Open Bluetooth
                    if (needConnectBt) {
                        needConnectBt = false;
                        scanLeDevice(true);
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // Close Bluetooth
                    if (needRebootBt) {
                        needRebootBt = false;
                        scanLeDevice(true);
                    }
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so clients reach this service through EventBus events and the
        // started-service lifecycle, not a binder.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register your class to receive message events.
        EventBus.getDefault().register(this);
        // The receiver is registered before any scan can begin, so the broadcasts that resume a
        // deferred scan are not missed.
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        initVariables();
        initBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        // The scan and its timeout, the polls and the message queue end with the service. Only
        // disconnect is requested here. The handle is closed in the disconnect callback.
        mHandler.removeCallbacks(scanRunnable);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        stopStateTimerTask();
        messageModel.stop();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }

        // Unregister your class from receiving message events to prevent memory leaks
        EventBus.getDefault().unregister(BluetoothService.this);
        unregisterReceiver(receiver);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.StateEnableSet set) {
        stateEnableSet = set;
        if (stateEnableSet.enableTimerTask)
            runStateTimerTask();
        else
            stopStateTimerTask();
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.BluetoothConnectStateSet set) {
        // Requests are dropped while START_SCAN or CONNECTING, so a second request during a scan
        // or connect has no effect. A connect while CONNECTED scans again, and connect then closes
        // the old handle.
        if (leStatus == LE_STATUS_NOT_FOUND || leStatus == LE_STATUS_DISCONNECTED || leStatus == LE_STATUS_CONNECTED || leStatus == LE_STATUS_BLUETOOTH_DISABLED) {
            LogUtils.d(TAG, (set.connect ? "connect to " : "disconnect to ") + set.addr);
            if (set.connect) {
                needConnectDevice = set.addr;
                // A connect goes through a scan first; the GATT connect starts from onLeScan when
                // this address shows up.
                scanLeDevice(true);
            } else {
                // disconnect only asks the stack; the state change and cleanup follow in
                // onConnectionStateChange.
                disconnect();
            }
        }
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.BluetoothConnectStateGet get) {
        // Answers when no link is up or when asked about the connected address. A query for
        // another address while linked gets no reply at all.
        if (connectedDevice == null || connectedDevice.equals(get.addr)) {
            EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, get.addr));
        }
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.LiveStateSet set) {
        // Example: with leStatus at START_SCAN the command is not built, and the not-connected
        // toast is shown through the handler instead.
        if (leStatus != LE_STATUS_CONNECTED) {
            mHandler.sendMessageToast(getString(R.string.bluetooth_is_not_connected));
        } else {
            // The boolean is sent to the box as 1 or 0.
            new LiveStateSetAction().clientAction(actionListener, set.isOpen ? 1 : 0);
        }
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.LiveStateGet get) {
        // Unlike the three gated set handlers, the get handlers build and run their action without
        // checking leStatus.
        new LiveStateGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.LiveQualitySet set) {
        if (leStatus != LE_STATUS_CONNECTED) {
            mHandler.sendMessageToast(getString(R.string.bluetooth_is_not_connected));
        } else {
            new LiveQualitySetAction().clientAction(actionListener, set.quality);
        }
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.LiveQualityGet get) {
        new LiveQualityGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.NetworkStateSet set) {
        if (leStatus != LE_STATUS_CONNECTED) {
            mHandler.sendMessageToast(getString(R.string.bluetooth_is_not_connected));
        } else {
            NetworkStateSetAction.NetworkStateInfo networkStateInfo = new NetworkStateSetAction.NetworkStateInfo();
            networkStateInfo.networkType = set.networkType;
            networkStateInfo.ssid = set.ssid;
            networkStateInfo.security = set.security;
            // The password is copied only when one is given, so an open network leaves
            // NetworkStateInfo's own default in place.
            if (set.password != null) {
                networkStateInfo.password = set.password;
            }
            new NetworkStateSetAction().clientAction(actionListener, networkStateInfo);
        }
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.NetworkStateGet get) {
        new NetworkStateGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.NetworkConfigGet get) {
        new NetworkConfigGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.LiveEventSet set) {
        Log.d(TAG, "直播活动设置 " + set.eventList.toString());
        new EventSetAction().clientAction(actionListener, set.eventList);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.SystemReboot reboot) {
        new SystemRebootAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.Upgrade set) {
        // Upgrade, reboot, event set and signal format set are not gated on leStatus either.
        UpgradeAction.UpgradeInfo upgradeInfo = new UpgradeAction.UpgradeInfo();
        upgradeInfo.path = set.path;
        upgradeInfo.version = set.version;
        new UpgradeAction().clientAction(actionListener, upgradeInfo);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.BatteryGet get) {
        new BatteryGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.RssiGet get) {
        new RssiGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.DeviceVersionGet get) {
        new VersionGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.NetWorkBwGet get) {
        new NetworkBwGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.SignalStateGet get) {
        new SignalStateGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.CodingStateGet get) {
        new CodingStateGetAction().clientAction(actionListener, null);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.SignalFormatSet set) {
        SignalFormatSetAction.SignalFormatEntity signalFormat = new SignalFormatSetAction.SignalFormatEntity();
        signalFormat.mode = set.mode;
        signalFormat.signalFormat = set.signalFormat;
        new SignalFormatSetAction().clientAction(actionListener, signalFormat);
    }

    @Subscribe
    public void onEventMainThread(BoxEvent.SignalFormatGet get) {
        new SignalFormatGetAction().clientAction(actionListener, null);
    }

    /**
     * Must run before any Bluetooth activity, because scan, connect and the callbacks use the
     * handler, seen-address set and MessageModel created here. The subscribers build a fresh
     * action per event, while these poll actions persist so their tasks can be stopped later.
     */
    private void initVariables() {
        leStatus = LE_STATUS_DISCONNECTED;
        mHandler = new ServiceHandler();
        scanedDevice = new HashSet<>();
        messageModel = new MessageModel();
        messageModel.setActionListener(actionListener);
        batteryGetAction = new BatteryGetAction(actionListener);
        liveQualityGetAction = new LiveQualityGetAction(actionListener);
        liveStateGetAction = new LiveStateGetAction(actionListener);
        signalStateGetAction = new SignalStateGetAction(actionListener);
        codingStateGetAction = new CodingStateGetAction(actionListener);
        networkBwGetAction = new NetworkBwGetAction(actionListener);
        networkConfigGetAction = new NetworkConfigGetAction(actionListener);
        networkStateGetAction = new NetworkStateGetAction(actionListener);
        rssiGetAction = new RssiGetAction(actionListener);
        versionGetAction = new VersionGetAction(actionListener);
        signalFormatGetAction = new SignalFormatGetAction(actionListener);
    }

    /**
     * mBluetoothAdapter stays null on hardware without Bluetooth. scanLeDevice, connect and
     * disconnect check for that and then do nothing.
     */
    private void initBluetooth() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * The adapter-off check comes before the enable flag is read. Any call with Bluetooth off, a
     * stop included, turns the adapter on, sets needConnectBt and reports BLUETOOTH_DISABLED, and
     * the STATE_ON broadcast then restarts the scan.
     */
    private void scanLeDevice(final boolean enable) {
        // Stops scanning after a pre-defined scan period.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                needConnectBt = true;
                mBluetoothAdapter.enable();
                leStatus = LE_STATUS_BLUETOOTH_DISABLED;
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, needConnectDevice));
                LogUtils.d(TAG, "bluetooth is disabled");
                return;
            }
            LogUtils.d(TAG, "scanLeDevice:" + enable);
            if (enable) {
                // Cancels any pending timeout and running scan first, so one scanRunnable is
                // queued per scan window.
                scanLeDevice(false);
                leStatus = LE_STATUS_START_SCAN;
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, needConnectDevice));
                // Example: if the target appears after 3 s, onLeScan calls scanLeDevice(false),
                // which removes this timeout; if it never appears, scanRunnable runs after 10000
                // ms and posts NOT_FOUND.
                mHandler.postDelayed(scanRunnable, SCAN_PERIOD);
                // Cleared at each start so a device seen in an earlier window cannot satisfy this
                // window's check.
                scanedDevice.clear();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mHandler.removeCallbacks(scanRunnable);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param addr The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    private boolean connect(final String addr) {
        if (mBluetoothAdapter == null || addr == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        leStatus = LE_STATUS_CONNECTING;
        EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, needConnectDevice));

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // The previous handle is closed first so this service keeps one GATT client; the reconnect
        // path relies on this to replace the dropped link.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // Stops the scan and removes its timeout, so scanRunnable cannot post NOT_FOUND while the
        // connection is being made.
        scanLeDevice(false);

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // MessageModel gets the new handle here; the characteristic it writes through follows
        // later in findService.
        messageModel.setBluetoothGatt(mBluetoothGatt);
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    private void disconnect() {
        // Without a handle there is nothing to drop, and no state update is posted.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Shares the service lock with stopStateTimerTask, so a stop from the GATT callback and a
     * start from a subscriber cannot interleave. Every poll is stopped first, so each enabled one
     * starts from a stopped state.
     */
    private synchronized void runStateTimerTask() {
        stopStateTimerTask();

        if (stateEnableSet != null) {
            if (stateEnableSet.enableLiveState) {
                liveStateGetAction.runTask();
            }
            if (stateEnableSet.enableBattery) {
                batteryGetAction.runTask();
            }
            if (stateEnableSet.enableLiveQuality) {
                liveQualityGetAction.runTask();
            }

            if (stateEnableSet.enableRssi) {
                rssiGetAction.runTask();
            }

            if (stateEnableSet.enableNetworkState) {
                networkStateGetAction.runTask();
            }

            if (stateEnableSet.enableNetworkConfig) {
                networkConfigGetAction.runTask();
            }

            if (stateEnableSet.enableVersion) {
                versionGetAction.runTask();
            }

            if (stateEnableSet.enableNetworkBw) {
                networkBwGetAction.runTask();
            }

            if (stateEnableSet.enableSignalState) {
                signalStateGetAction.runTask();
            }

            if (stateEnableSet.enableCodeState) {
                codingStateGetAction.runTask();
            }

            if (stateEnableSet.enableSignalFormat) {
                signalFormatGetAction.runTask();
            }
        }
    }

    /**
     * Stops all eleven polls regardless of stateEnableSet. It is called on disable, on every
     * disconnect, on destroy and before each restart.
     */
    private synchronized void stopStateTimerTask() {
        liveStateGetAction.stopTask();
        batteryGetAction.stopTask();
        liveQualityGetAction.stopTask();
        rssiGetAction.stopTask();
        networkStateGetAction.stopTask();
        networkConfigGetAction.stopTask();
        versionGetAction.stopTask();
        networkBwGetAction.stopTask();
        signalStateGetAction.stopTask();
        codingStateGetAction.stopTask();
        signalFormatGetAction.stopTask();
    }

    /**
     * Sends wall-clock time in whole seconds since the epoch. The integer division drops the
     * milliseconds, for example 1234567 ms becomes 1234.
     */
    private void setLiveBoxSystemTime() {
        TimeSetAction timeSetAction = new TimeSetAction();
        timeSetAction.clientAction(actionListener, System.currentTimeMillis() / 1000);
    }

    /**
     * Walks the discovered services for UUID_SERVICE and its UUID_NOTIFY characteristic, using
     * only the first match. That match turns notifications on, sets CONNECTED, resets the retry
     * counter, gives MessageModel the characteristic and starts it, then sets the box clock. With
     * no match nothing is posted.
     */
    private void findService(List<BluetoothGattService> serviceList) {
        for (BluetoothGattService gattService : serviceList) {
            if (gattService.getUuid().toString().equalsIgnoreCase(UUID_SERVICE.toString())) {
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_NOTIFY.toString())) {
                        LogUtils.d(TAG, "find Service and Characteristic");
                        mNotifyCharacteristic = gattCharacteristic;
                        setCharacteristicNotification(mNotifyCharacteristic, true);
                        leStatus = LE_STATUS_CONNECTED;
                        // Reset only here, once the full link is up, so drops during discovery
                        // still count toward RECONNECT_MAX.
                        reconnectTimes = 0;
                        EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateUpdate(leStatus, connectedDevice));
                        messageModel.setNotifyCharacteristic(mNotifyCharacteristic);
                        messageModel.start();

                        setLiveBoxSystemTime();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns silently without an adapter or handle; findService calls this after discovery,
        // when both are set.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
