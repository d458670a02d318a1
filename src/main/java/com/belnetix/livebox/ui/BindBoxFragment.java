/*
 * Pairs the phone with one box by its address, using a code the user types, and then registers the
 * box with the server. The host activity routes confirm and cancel events into the fragment
 * through its listener interface. Confirm asks BluetoothUtils.createBond to start bonding and
 * sends the bind request at once. A broadcast receiver, kept for the fragment's lifetime, answers
 * the system's PIN request with the typed code, and a successful bind finishes the host activity
 * with RESULT_OK.
 */
package com.belnetix.livebox.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belnetix.livebox.R;
import com.belnetix.livebox.http.HttpBase;
import com.belnetix.livebox.http.HttpBoxBind;
import com.belnetix.livebox.utils.BluetoothUtils;

import java.lang.reflect.InvocationTargetException;

public class BindBoxFragment extends Fragment implements BindBoxActivity.EventCallListener {
    private static final String ARG_ADDR = "addr";
    private BluetoothSocket btSocket;
    private EditText editPairCode;
    /**
     * Read from the arguments in onCreate; it picks which pairing requests get an answer and names
     * the device to bond.
     */
    private String addr;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Registered in onActivityCreated, after onCreate and onCreateView, so addr and editPairCode
     * are both set before any broadcast arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system asks for the box's PIN once bonding starts: answer with the entered code.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Pairing requests for any other device are left to the system.
                if (device.getAddress().equals(addr)) {
                    // The code is read when the request arrives, so it is whatever the field holds
                    // then; getBytes uses the platform default charset.
                    device.setPin(editPairCode.getText().toString().getBytes());
                }
            }
        }
    };

    /**
     * Storing the address in the arguments bundle lets the framework recreate the fragment with
     * the same address.
     */
    public static Fragment newInstance(String addr) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ADDR, addr);
        BindBoxFragment fragment = new BindBoxFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addr = getArguments().getString(ARG_ADDR);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_box, container, false);
        editPairCode = (EditText) view.findViewById(R.id.editPairCode);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered on the activity, so the unregister in onDestroy must go through the same
        // activity.
        getActivity().registerReceiver(receiver, filter);
        initBluetoothAdapter();
        // Bonding needs the adapter on; enable only requests it and returns before the adapter is
        // actually on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onActivityCreated; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    private void initBluetoothAdapter() {
        // BluetoothManager exists from API 18; older releases use the static default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(getActivity()
                    .getApplicationContext()
                    .BLUETOOTH_SERVICE);
            bluetoothAdapter = bm.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    private void httpRequestBind(String boxSn, String boxName) {
        HttpBoxBind volley = new HttpBoxBind(getActivity(), "server.example");
        volley.setParam(boxSn, boxName);
        volley.setCallBack(new HttpBase.CallBack() {
            @Override
            public void success() {
                // The reply can arrive after the fragment is detached, when getActivity returns
                // null, so each callback returns early unless the fragment is still added.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.bind_success), Toast.LENGTH_SHORT)
                        .show();
                // Tells whoever launched the host activity that the box was bound.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override
            public void error(String result) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cookieError() {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.cookie_expired_notice, Toast.LENGTH_SHORT).show();
            }
        });
        volley.start();
    }

    @Override
    public void confirm() {
        String pin = editPairCode.getText().toString();
        if (pin == null || pin.isEmpty()) {
            return;
        }
        // addr must be a valid Bluetooth address string, otherwise getRemoteDevice throws
        // IllegalArgumentException.
        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(addr);
        try {
            // Only an unbonded device starts bonding; a bonded one just gets a notice, and one
            // still in BOND_BONDING gets nothing.
            if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                Toast.makeText(getActivity(), getResources().getString(R.string.is_pairing), Toast.LENGTH_SHORT)
                        .show();
                // The server bind is sent as soon as bonding is requested; the bond outcome is not
                // awaited, and the receiver hands the code to the system's PIN request. The device
                // MAC address is sent as the box serial.
                BluetoothUtils.createBond(btDevice.getClass(), btDevice);
                httpRequestBind(btDevice.getAddress(), btDevice.getName());
            } else if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Toast.makeText(getActivity(), getResources().getString(R.string.is_paired), Toast.LENGTH_SHORT).show();
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the host activity with no bonding and no request.
     */
    @Override
    public void cancel() {
        getActivity().finish();
    }
}
