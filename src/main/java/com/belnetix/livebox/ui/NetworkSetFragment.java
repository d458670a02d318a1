/*
 * Shows and changes the network mode of one box, identified by the Bluetooth address passed in the
 * arguments, and talks to the rest of the app only through EventBus events. When the saved or
 * reported mode is Wi-Fi, it turns on the phone's Wi-Fi and starts a WifiModel scan. Scan results
 * reach the main thread through NetWorkSetHandler and are rebuilt into the list that the adapter
 * shows. Picking a network sends its SSID, cipher type and password as a NetworkStateSet event.
 * Incoming NetworkStateUpdate, NetworkConfigUpdate and BluetoothConnectStateUpdate events drive
 * the mode switch, the status text and the config dialog, but only between onResume and onPause,
 * where the mode and the shown SSID are saved for the address.
 */
package com.belnetix.livebox.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.NetworkStateSetAction;
import com.belnetix.livebox.action.NetworkStateUpdateAction;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.model.WifiModel;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.ui.adapter.NetworkStateAdapter;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.RequestCodeGenerate;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.utils.TypeTransferUtils;
import com.belnetix.livebox.utils.Utils;
import com.belnetix.livebox.widget.SwipeSwitch;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NetworkSetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NetworkSetFragment extends BaseFragment {
    /**
     * Bundle key for the box address; newInstance writes it and onCreate reads it back into addr.
     */
    private static final String ARG_ADDR = "addr";

    private static final String TAG = "NetworkSetFragment";

    /**
     * Address of the box this screen controls. It filters every incoming event, keys the saved
     * mode and SSID in SharedPrefUtils, and is returned by getSn.
     */
    private String addr;
    /**
     * Decides which mode a click on the switch asks for. It is set from the saved mode in
     * onActivityCreated and afterwards only from a NetworkStateUpdate, never by the click itself.
     */
    private boolean isUseWifi;

    private CheckBox chBoxArrow;
    private SwipeSwitch switchNetwork;
    private Button btnTest;
    private RelativeLayout lyContent, lyConnected, lyOtherNetwork;
    private TextView txtDownloadSpeed, txtUploadSpeed, txtWifiName, txtStatus, txtChooseNetwork;
    private ListView listViewWifi;
    private LinearLayout lyChooseNetwork;

    private WifiManager wifiManager;
    /**
     * Scan callback built in the constructor. It can only be used once handler exists, which holds
     * because scans start only in switchOn, and switchOn runs after onActivityCreated has created
     * the handler.
     */
    private WifiModel.IUpdateWifiEvent updateWifiEvent;
    /**
     * The same list instance is handed to the adapter and is cleared and refilled in place, so it
     * must never be replaced; clickWifiItem indexes it by the clicked row position.
     */
    private List<NetworkStateAdapter.ViewContent> wifiList;
    private NetworkStateAdapter adapter;
    private WifiModel wifiModel;
    private NetWorkSetHandler handler;
    /**
     * Latest network configuration reported for this address; while it is null, the config dialog
     * shows the layout's empty fields.
     */
    private BoxEvent.NetworkConfigUpdate networkConfig;

    /**
     * Taken once for the class from the shared generator, so onActivityResult only accepts replies
     * to this screen's own request, also after a recreation.
     */
    private static final int REQUEST_CODE = RequestCodeGenerate.getInstance().generate();

    /**
     * Test button states: a click in IDLE moves to ING and relabels the button, and while ING a
     * click only shows a toast.
     */
    private final int STATUS_IDLE = 0;
    private final int STATUS_ING = 1;
    private final int STATUS_FINISH = 2;
    private int testStatus;
    /**
     * Open height of the collapsible panel, 136 dp converted to pixels by Utils.dip2px in
     * onActivityCreated.
     */
    private int mHiddenViewMeasuredHeight;

    /**
     * The scan callback only forwards the list to handler, so the list and adapter are changed on
     * the thread that created the handler, which is the main thread in onActivityCreated.
     */
    public NetworkSetFragment() {
        updateWifiEvent = new WifiModel.IUpdateWifiEvent() {
            @Override
            public void updateWifiResult(List<ScanResult> scanResultList) {
                handler.sendMessageUpdateWifiList(scanResultList);
            }
        };
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param addr 模组蓝牙地址
     * @return A new instance of fragment NetworkSetFragment.
     */
    public static NetworkSetFragment newInstance(String addr) {
        NetworkSetFragment fragment = new NetworkSetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR, addr);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles only a successful reply to this screen's own code from the manual SSID form. The
     * form offers no cipher choice, so the request always uses the WPA type. For example, SSID
     * "lab" with an empty password is sent as WPA with "".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            OtherNetworkActivity.NetworkConfig networkConfig = OtherNetworkActivity.parseReturnIntent(data);
            connectWifi(networkConfig.ssid, networkConfig.passwd, NetworkStateAdapter.ViewContent.TYPE_WIFICIPHER_WPA);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_set, container, false);
        
        // Checking the arrow opens the content panel and turns the arrow to 180 degrees;
        // unchecking reverses both. lyContent is looked up below, but the listener only runs later
        // on a click.
        chBoxArrow = (CheckBox) view.findViewById(R.id.chBoxArrow);
        chBoxArrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    animateOpen(lyContent);
                    animationIvOpen();
                } else {
                    animateClose(lyContent);
                    animationIvClose();
                }
            }
        });

        lyContent = (RelativeLayout) view.findViewById(R.id.lyContent);
        txtDownloadSpeed = (TextView) view.findViewById(R.id.txtDownloadSpeed);
        txtUploadSpeed = (TextView) view.findViewById(R.id.txtUploadSpeed);
        btnTest = (Button) view.findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (testStatus == STATUS_IDLE) {
                    testStatus = STATUS_ING;
                    btnTest.setText(R.string.test_ongoing);
                } else if (testStatus == STATUS_FINISH) {
                    testStatus = STATUS_ING;
                    btnTest.setText(R.string.test_repeat);
                } else if (testStatus == STATUS_ING) {
                    Toast.makeText(getActivity(), R.string.test_ongoing, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A click asks for the opposite of the current mode and shows a loading window. The switch
        // itself changes only when the matching NetworkStateUpdate arrives and closes that window.
        switchNetwork = (SwipeSwitch) view.findViewById(R.id.switchNetwork);
        switchNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUseWifi) {
                    setNetworkState(NetworkStateSetAction.NETWORK_TYPE_CARD);
                    showLoadWindow(getString(R.string.switch_to_network_card_mode_notice));
                } else {
                    setNetworkState(NetworkStateSetAction.NETWORK_TYPE_WIFI);
                    showLoadWindow(getString(R.string.switch_to_wifi_mode_notice));
                }
            }
        });

        lyConnected = (RelativeLayout) view.findViewById(R.id.lyConnected);
        lyConnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayDialogNetworkConfig();
            }
        });

        txtWifiName = (TextView) view.findViewById(R.id.txtWifiName);
        txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        txtChooseNetwork = (TextView) view.findViewById(R.id.txtChooseNetwork);
        lyChooseNetwork = (LinearLayout) view.findViewById(R.id.lyChooseNetwork);

        listViewWifi = (ListView) view.findViewById(R.id.listViewWifi);
        // The txtEmpty view is shown while the scan list has no rows.
        listViewWifi.setEmptyView(view.findViewById(R.id.txtEmpty));
        listViewWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickWifiItem(position);
            }
        });

        lyOtherNetwork = (RelativeLayout) view.findViewById(R.id.lyOtherNetwork);
        lyOtherNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual SSID form; its reply is matched against REQUEST_CODE in
                // onActivityResult.
                OtherNetworkActivity.startForResult(getActivity(), REQUEST_CODE);
            }
        });
        

        return view;
    }

    @Override
    protected String getSn() {
        return addr;
    }

    /**
     * The handler and adapter are created before the saved mode is applied, because switchOn
     * starts a scan whose results need both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        handler = new NetWorkSetHandler();
        wifiList = new ArrayList<>();
        adapter = new NetworkStateAdapter(wifiList, getActivity());
        listViewWifi.setAdapter(adapter);
        mHiddenViewMeasuredHeight = Utils.dip2px(getActivity(), 136f);

        // Restores the last saved mode for this address. Wi-Fi is shown as not connected until a
        // live update arrives; a saved card mode leaves the views as the layout defines them.
        if (SharedPrefUtils.getNetworkType(addr) == NetworkStateSetAction.NETWORK_TYPE_WIFI) {
            isUseWifi = true;
            switchNetwork.setSwitchOn();
            switchOn(SharedPrefUtils.getWifiSSid(addr), NetworkStateUpdateAction.STATUS_UN_CONNECT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only while the screen is resumed. The delayed post then asks for the
        // Bluetooth link state, and the answer comes back as a BluetoothConnectStateUpdate.
        EventBus.getDefault().register(this);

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

        // Saves the mode from the switch position; any status other than on or off saves nothing.
        if (switchNetwork.getSwitchStatus() == SwipeSwitch.SWITCH_ON) {
            SharedPrefUtils.setNetworkType(addr, NetworkStateSetAction.NETWORK_TYPE_WIFI);
        } else if (switchNetwork.getSwitchStatus() == SwipeSwitch.SWITCH_OFF) {
            SharedPrefUtils.setNetworkType(addr, NetworkStateSetAction.NETWORK_TYPE_CARD);
        }

        // Saves whatever SSID text is shown, including one set optimistically by the password
        // dialog before the box confirms it.
        SharedPrefUtils.setWifiSSid(addr, txtWifiName.getText().toString());
        
        EventBus.getDefault().unregister(this);
        // After unregistering, PAGE_NONE is posted so no page stays marked as enabled.
        EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_NONE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Wi-Fi scan ends with the screen.
        stopScan();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.NetworkConfigUpdate networkConfigUpdate) {
        // Kept only for this box; a later update for the same address replaces the earlier one.
        if (networkConfigUpdate.addr.equals(addr)) {
            this.networkConfig = networkConfigUpdate;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.NetworkStateUpdate networkState) {
        // Card mode hides the Wi-Fi views and stops the scan; Wi-Fi mode shows them with the
        // reported SSID and status and restarts the scan. Both close the loading window, and other
        // types are ignored.
        if (networkState.addr.equals(addr)) {
            int networkType = networkState.networkType;
            if (networkType == NetworkStateSetAction.NETWORK_TYPE_CARD) {
                isUseWifi = false;
                dismissPopupWindow();
                switchNetwork.setSwitchOff();
                switchOff();
            } else if(networkType == NetworkStateSetAction.NETWORK_TYPE_WIFI) {
                isUseWifi = true;
                dismissPopupWindow();
                switchNetwork.setSwitchOn();
                switchOn(networkState.ssid, networkState.status);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BluetoothConnectStateUpdate bluetoothConnectStateUpdate) {
        // Disconnected asks for a connection to this box; connected closes the loading window and
        // enables this page. Not found, scanning and connecting each show a matching notice, and
        // other statuses are ignored.
        if (bluetoothConnectStateUpdate.addr.equals(addr)) {
            int status = bluetoothConnectStateUpdate.leStatus;
            if (status == BluetoothService.LE_STATUS_DISCONNECTED) {
                LogUtils.d(TAG, "直播盒子未连接");
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true, addr));
            } else if (status == BluetoothService.LE_STATUS_CONNECTED) {
                LogUtils.d(TAG, "直播盒子已连接");
                dismissPopupWindow();
                EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_NETWORK_SET));
            } else if (status == BluetoothService.LE_STATUS_NOT_FOUND) {
                showDeviceNotFound();
            } else if (status == BluetoothService.LE_STATUS_START_SCAN) {
                showStartScan();
            } else if (status == BluetoothService.LE_STATUS_CONNECTING) {
                showStartConnecting();
            }
        }
    }

    /**
     * The view is made visible first, then its height grows from 0 to mHiddenViewMeasuredHeight.
     */
    private void animateOpen(View v) {
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = createDropAnimator(v, 0, mHiddenViewMeasuredHeight);
        animator.start();
    }

    private void animationIvOpen() {
        // Turns the arrow around its centre; setFillAfter keeps the final angle after the 200 ms
        // animation ends.
        RotateAnimation animation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        chBoxArrow.startAnimation(animation);
    }

    private void animationIvClose() {
        RotateAnimation animation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(200);
        chBoxArrow.startAnimation(animation);
    }

    /**
     * Shrinks from the current height to 0, then sets GONE so the panel takes no space; the next
     * open starts from 0 again.
     */
    private void animateClose(final View view) {
        int origHeight = view.getHeight();

        ValueAnimator animator = createDropAnimator(view, origHeight, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Writes the animated value into the view's layout height on every frame, using
     * ValueAnimator's default duration.
     */
    private ValueAnimator createDropAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator arg0) {
                int value = (int) arg0.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Open networks are sent at once with the literal "empty" as password; WEP and WPA networks
     * first ask for a password.
     */
    private void clickWifiItem(int position) {
        NetworkStateAdapter.ViewContent viewContent = wifiList.get(position);
        if (viewContent.type == NetworkStateAdapter.ViewContent.TYPE_WIFICIPHER_NOPASS) {
            Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
            connectWifi(viewContent.ssid, "empty", viewContent.type);
        } else {
            displayConnectWifiDialog(viewContent.ssid, viewContent.type);
        }
    }

    /**
     * Always asks for Wi-Fi mode and carries the address so the request reaches this box.
     */
    private void connectWifi(String ssid, String passwd, int type) {
        EventBus.getDefault().post(new BoxEvent.NetworkStateSet(
                NetworkStateSetAction.NETWORK_TYPE_WIFI, ssid, type, passwd, addr));
    }

    private void displayDialogNetworkConfig() {
        new AlertDialog.Builder(getContext())
            .setView(getNetworkConfigView())
            .show();
    }

    /**
     * Fills the Ethernet and WLAN rows from the last reported config; a missing config or section
     * leaves those rows as laid out.
     */
    private View getNetworkConfigView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_network_config, null);
        if (networkConfig != null) {
            if (networkConfig.ethNetConfig != null) {
                ((TextView) view.findViewById(R.id.txtEthIp))
                        .setText(TypeTransferUtils.objectToString(networkConfig.ethNetConfig.ip));
                ((TextView) view.findViewById(R.id.txtEthMask))
                        .setText(TypeTransferUtils.objectToString(networkConfig.ethNetConfig.mask));
                ((TextView) view.findViewById(R.id.txtEthGw))
                        .setText(TypeTransferUtils.objectToString(networkConfig.ethNetConfig.gateWay));
                ((TextView) view.findViewById(R.id.txtEthDns1))
                        .setText(TypeTransferUtils.objectToString(networkConfig.ethNetConfig.dns1));
                ((TextView) view.findViewById(R.id.txtEthDns2))
                        .setText(TypeTransferUtils.objectToString(networkConfig.ethNetConfig.dns2));
            }
            if (networkConfig.wlanNetConfig != null) {
                ((TextView) view.findViewById(R.id.txtWlanIp))
                        .setText(TypeTransferUtils.objectToString(networkConfig.wlanNetConfig.ip));
                ((TextView) view.findViewById(R.id.txtWlanMask))
                        .setText(TypeTransferUtils.objectToString(networkConfig.wlanNetConfig.mask));
                ((TextView) view.findViewById(R.id.txtWlanGw))
                        .setText(TypeTransferUtils.objectToString(networkConfig.wlanNetConfig.gateWay));
                ((TextView) view.findViewById(R.id.txtWlanDns1))
                        .setText(TypeTransferUtils.objectToString(networkConfig.wlanNetConfig.dns1));
                ((TextView) view.findViewById(R.id.txtWlanDns2))
                        .setText(TypeTransferUtils.objectToString(networkConfig.wlanNetConfig.dns2));
            }
        }
        return view;
    }

    /**
     * An empty password does nothing, and the dialog still closes. Otherwise the request is sent
     * and the row shows the SSID as connecting; the real status arrives later through
     * NetworkStateUpdate.
     */
    private void displayConnectWifiDialog(final String ssid, final int type) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_input_wifi_passwd, null);
        final EditText editText = (EditText) view.findViewById(R.id.editWifiPasswd);
        // Sets the field's minimum width to 8 ems; it does not limit the password length.
        editText.setMinEms(8);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(ssid)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String passwd = editText.getText().toString();
                if (!passwd.isEmpty()) {
                    connectWifi(ssid, passwd, type);
                    txtWifiName.setText(ssid);
                    txtStatus.setText(R.string.connecting);
                }
            }
        }).show();
        // The keyboard is requested 100 ms later through handler, after the dialog has been shown
        // and the field has focus.
        editText.requestFocus();

        // 延时显示软键盘
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.showSoftInput(getActivity());
            }
        }, 100);
    }

    private void startScan() {
        // A new model is made on each start, after the last one is stopped, so only one scans.
        stopScan();
        // The callback is attached before startTask, so the task's results have a receiver from
        // the start.
        wifiModel = WifiModel.newInstance(wifiManager);
        wifiModel.setUpdateWifiEvent(updateWifiEvent);
        wifiModel.startTask();
    }

    /**
     * Stops the model and drops it; because the field is then null, repeated calls from switchOff,
     * startScan and onDestroy do nothing.
     */
    private void stopScan() {
        if (wifiModel != null) {
            wifiModel.stopTask();
            wifiModel = null;
        }
    }

    /**
     * Sends only the mode, then marks the hosting activity's result as OK so its caller sees that
     * a change was requested.
     */
    private void setNetworkState(int state) {
        EventBus.getDefault().post(new BoxEvent.NetworkStateSet(state));
        getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * Shows the Wi-Fi rows. A status other than not connected or connected keeps the old text.
     * Every call enables Wi-Fi if needed and restarts the scan, so each Wi-Fi mode update starts a
     * fresh scan.
     */
    private void switchOn(String wifiName, int status) {
        txtChooseNetwork.setVisibility(View.VISIBLE);
        lyConnected.setVisibility(View.VISIBLE);
        lyChooseNetwork.setVisibility(View.VISIBLE);
        lyOtherNetwork.setVisibility(View.VISIBLE);
        txtWifiName.setText(wifiName);
        if (status == NetworkStateUpdateAction.STATUS_UN_CONNECT) {
            txtStatus.setText(R.string.disconnect);
        } else if (status == NetworkStateUpdateAction.STATUS_CONNECT) {
            txtStatus.setText(R.string.connected);
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        startScan();
    }

    private void switchOff() {
        txtChooseNetwork.setVisibility(View.GONE);
        lyConnected.setVisibility(View.GONE);
        lyChooseNetwork.setVisibility(View.GONE);
        lyOtherNetwork.setVisibility(View.GONE);
        stopScan();
    }

    /**
     * Inner, non-static handler that writes the fragment's wifiList and adapter; it is created in
     * onActivityCreated on the main thread.
     */
    private class NetWorkSetHandler extends Handler {
        private static final int WHAT_UPDATE_WIFI_LIST = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other code are ignored.
            if (msg.what == WHAT_UPDATE_WIFI_LIST) {
                updateWifiList(msg.obj);
            }
        }

        public void sendMessageUpdateWifiList(List<ScanResult> scanResultList) {
            obtainMessage(WHAT_UPDATE_WIFI_LIST, scanResultList)
                .sendToTarget();
        }

        /**
         * Each scan result replaces the whole list, then the adapter is refreshed and the ListView
         * is resized to fit its rows.
         */
        private void updateWifiList(Object obj) {
            wifiList.clear();

            List<ScanResult> list = (List<ScanResult>) obj;
            // WPA is tested first, so "[WPA2-PSK-CCMP][ESS]" counts as WPA, "[WEP][ESS]" as WEP,
            // and "[ESS]" as open, with no password.
            for (ScanResult item : list) {
                NetworkStateAdapter.ViewContent viewContent = new NetworkStateAdapter.ViewContent();
                viewContent.ssid = item.SSID;
                viewContent.bssid = item.BSSID;
                // Maps the signal level in dBm to a level from 0 to 5.
                viewContent.wifiSignal = WifiManager.calculateSignalLevel(item.level, 6);
                // 1是非加密wifi，2是wep加密wifi，3是wpa加密wifi
                if (item.capabilities.contains("WPA")) {
                    viewContent.type = NetworkStateAdapter.ViewContent.TYPE_WIFICIPHER_WPA;
                    viewContent.needPasswd = true;
                } else if (item.capabilities.contains("WEP")) {
                    viewContent.type = NetworkStateAdapter.ViewContent.TYPE_WIFICIPHER_WEP;
                    viewContent.needPasswd = true;
                } else {
                    viewContent.type = NetworkStateAdapter.ViewContent.TYPE_WIFICIPHER_NOPASS;
                    viewContent.needPasswd = false;
                }
                wifiList.add(viewContent);
            }
            adapter.notifyDataSetChanged();
            Utils.setListViewHeight(listViewWifi);
        }
    }
}
