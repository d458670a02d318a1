/*
 * Stand-in for a LiveBox box (a Bluetooth LE device), on Robolectric's Bluetooth shadows: it
 * advertises under the address a test chooses.
 */
package com.belnetix.livebox.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public class BoxStandIn {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;

    /**
     * @param mac the box's BLE address, which is also its serial (upper case)
     */
    public BoxStandIn(String mac) {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends one advertisement to every LE scan running now.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }
}
