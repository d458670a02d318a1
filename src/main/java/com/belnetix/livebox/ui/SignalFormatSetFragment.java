/*
 * Lets the user view and change one box's signal format: an auto/manual switch and, in manual
 * mode, a list of formats. Saved preferences for the address set the first view. Each change is
 * posted as BoxEvent.SignalFormatSet with a loading window, and the device's SignalFormatUpdate
 * then redraws the switch and the chosen row. While resumed it listens on EventBus, asks for the
 * Bluetooth state, and reports the connection through the shared loading windows. On pause it
 * saves the switch and chosen row to preferences.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belnetix.livebox.R;
import com.belnetix.livebox.action.SignalFormatSetAction;
import com.belnetix.livebox.entity.BoxEvent;
import com.belnetix.livebox.service.BluetoothService;
import com.belnetix.livebox.ui.adapter.VideoModeAdapter;
import com.belnetix.livebox.utils.LogUtils;
import com.belnetix.livebox.utils.SharedPrefUtils;
import com.belnetix.livebox.widget.SwipeSwitch;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignalFormatSetFragment extends BaseFragment {
    private static final String TAG = "SignalFormatSetFragment";

    private static final String ARG_ADDR = "addr";

    private String addr;
    private ListView listView;
    private VideoModeAdapter adapter;
    private SwipeSwitch switchSignalFormat;
    private LinearLayout lyChooseSignalFormat;

    /**
     * Mode that is sent with the next SignalFormatSet; a switch click sets it to the opposite of
     * the shown mode.
     */
    private int signalFormatMode;
    /**
     * Values from R.array.signal_format_value; index i matches row i of the list built from
     * signal_format_describe.
     */
    private int[] signalFormatArray;
    /**
     * Format value sent with the next SignalFormatSet, whether from a row click or a mode change.
     */
    private int signalFormat;

    /**
     * Mode currently shown; it changes only when preferences are loaded or a device update
     * arrives, not on a click.
     */
    private boolean isAutoMode = true;

    public static SignalFormatSetFragment newInstance(String addr) {
        SignalFormatSetFragment fragment = new SignalFormatSetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDR, addr);
        fragment.setArguments(args);
        return fragment;
    }

    public SignalFormatSetFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the switch, layout and adapter already exist.
        signalFormatMode = SharedPrefUtils.getSignalFormatMode(addr);
        if (signalFormatMode == SignalFormatSetAction.MODE_AUTO) {
            isAutoMode = true;
            switchSignalFormat.setSwitchOff();
            lyChooseSignalFormat.setVisibility(View.GONE);
        } else {
            isAutoMode = false;
            switchSignalFormat.setSwitchOn();
            lyChooseSignalFormat.setVisibility(View.VISIBLE);
        }

        signalFormatArray = getActivity().getResources().getIntArray(R.array.signal_format_value);
        for (int i = 0; i < signalFormatArray.length; i++) {
            // If several values match, the last one wins; if none match, no row is marked and
            // signalFormat keeps its previous value.
            if (SharedPrefUtils.getSignalFormat(addr) == signalFormatArray[i]) {
                adapter.choose(i);
                signalFormat = signalFormatArray[i];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signal_format_set, container, false);

        switchSignalFormat = (SwipeSwitch) view.findViewById(R.id.switchSignalFormat);
        switchSignalFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch keeps showing the old mode until SignalFormatUpdate confirms the new
                // one.
                if (isAutoMode) {
                    signalFormatMode = SignalFormatSetAction.MODE_MANUAL;
                    showLoadWindow(getString(R.string.switch_to_manual_mode));
                } else {
                    signalFormatMode = SignalFormatSetAction.MODE_AUTO;
                    showLoadWindow(getString(R.string.switch_to_auto_mode));
                }
                setSignalFormat();
            }
        });

        lyChooseSignalFormat = (LinearLayout) view.findViewById(R.id.lyChooseSignalFormat);

        listView = (ListView) view.findViewById(R.id.listView);
        initListView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Delayed 200 ms after registering, so this fragment is subscribed before the state reply
        // comes back.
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
        // switch status: 1 = on (manual), 0 = off (auto)
        if (switchSignalFormat.getSwitchStatus() == SwipeSwitch.SWITCH_ON) {
            SharedPrefUtils.setSignalFormatMode(addr, SignalFormatSetAction.MODE_MANUAL);
        } else if (switchSignalFormat.getSwitchStatus() == SwipeSwitch.SWITCH_OFF) {
            SharedPrefUtils.setSignalFormatMode(addr, SignalFormatSetAction.MODE_AUTO);
        }

        int index = adapter.getChoose();
        // A negative choice means no row is marked, and the saved format is left unchanged.
        if (index >= 0) {
            SharedPrefUtils.setSignalFormat(addr, signalFormatArray[index]);
        }

        EventBus.getDefault().unregister(this);
        // Tells listeners that no settings page is active any more; the connected branch below
        // posts PAGE_SIGNAL_FORMAT.
        EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_NONE));
    }

    @Override
    protected String getSn() {
        return addr;
    }

    private void initListView() {
        List<VideoModeAdapter.ViewContent> viewContentList = new ArrayList<>();
        String[] modeArray = getResources().getStringArray(R.array.signal_format_describe);
        for (int i = 0; i < modeArray.length; i++) {
            VideoModeAdapter.ViewContent viewContent = new VideoModeAdapter.ViewContent(modeArray[i]);
            viewContentList.add(viewContent);
        }

        adapter = new VideoModeAdapter(getActivity().getApplicationContext(), viewContentList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showLoadWindow(getString(R.string.signal_format_setting));
                // The row position indexes signalFormatArray directly, so both resource arrays
                // must have the same order and length.
                signalFormat = signalFormatArray[position];
                setSignalFormat();
            }
        });

    }

    private void setSignalFormat() {
        EventBus.getDefault().post(new BoxEvent.SignalFormatSet(addr, signalFormatMode, signalFormat));
        // RESULT_OK is set as soon as a change is sent, before the device answers.
        getActivity().setResult(Activity.RESULT_OK);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.BluetoothConnectStateUpdate bluetoothConnectStateUpdate) {
        // Updates for other boxes are ignored.
        if (bluetoothConnectStateUpdate.addr.equals(addr)) {
            int leStatus = bluetoothConnectStateUpdate.leStatus;
            if (leStatus == BluetoothService.LE_STATUS_DISCONNECTED) {
                LogUtils.d(TAG, "直播盒子未连接");
                // For this box it posts BluetoothConnectStateSet with true.
                EventBus.getDefault().post(new BoxEvent.BluetoothConnectStateSet(true, addr));
            } else if (leStatus == BluetoothService.LE_STATUS_CONNECTED) {
                LogUtils.d(TAG, "直播盒子已连接");
                dismissPopupWindow();
                EventBus.getDefault().post(new BoxEvent.StateEnableSet(BoxEvent.StateEnableSet.PAGE_SIGNAL_FORMAT));
            } else if (leStatus == BluetoothService.LE_STATUS_NOT_FOUND) {
                showDeviceNotFound();
            } else if (leStatus == BluetoothService.LE_STATUS_START_SCAN) {
                showStartScan();
            } else if (leStatus == BluetoothService.LE_STATUS_CONNECTING) {
                showStartConnecting();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BoxEvent.SignalFormatUpdate signalFormatUpdate) {
        if (signalFormatUpdate.addr.equals(addr)) {
            dismissPopupWindow();
            if (signalFormatUpdate.mode == SignalFormatSetAction.MODE_AUTO) {
                isAutoMode = true;
                switchSignalFormat.setSwitchOff();
                lyChooseSignalFormat.setVisibility(View.GONE);
            } else {
                isAutoMode = false;
                switchSignalFormat.setSwitchOn();
                lyChooseSignalFormat.setVisibility(View.VISIBLE);
            }

            // A format not in signalFormatArray leaves the marked row and signalFormat unchanged.
            for (int i = 0; i < signalFormatArray.length; i++) {
                if (signalFormatArray[i] == signalFormatUpdate.signalFormat) {
                    if (adapter.getChoose() != i) {
                        dismissPopupWindow();
                        adapter.choose(i);
                    }
                    // Kept with the marked row, so a mode change sends the format the device has.
                    signalFormat = signalFormatArray[i];
                    return;
                }
            }
        }
    }

}
