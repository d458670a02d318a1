/*
 * Keeps a list of discovered Bluetooth devices and looks them up by MAC address through
 * BluetoothDevice.getAddress, using exact string equality.
 */
package com.belnetix.livebox.model;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteDeviceModel {

    private List<BluetoothDevice> remoteDeviceList;

    public RemoteDeviceModel() {
        remoteDeviceList = new ArrayList<BluetoothDevice>();
    }

    public void clear() {
        remoteDeviceList.clear();
    }

    /**
     * No duplicate check is made here. contain can be used beforehand to keep each address once.
     */
    public void addRemoteDevice(BluetoothDevice remoteDevice) {
        remoteDeviceList.add(remoteDevice);
    }

    /**
     * 根据MAC地址判断此设备是否在当前列表里
     *
     * @param bluetoothMAC String 蓝牙MAC地址
     * @return boolean true：此设备已经在列表里
     */
    public boolean contain(String bluetoothMAC) {
        boolean contain = false;

        Iterator<BluetoothDevice> iterator = remoteDeviceList.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice remoteDevice = iterator.next();
            if (remoteDevice.getAddress().equals(bluetoothMAC)) {
                contain = true;
                break;
            }
        }

        return contain;
    }

    /**
     * Returns the first device whose address matches, or null. device is reset to null after each
     * miss, so a failed search does not return the last device visited.
     */
    public BluetoothDevice getRemoteDevice(String bluetoothMAC) {
        BluetoothDevice device = null;
        Iterator<BluetoothDevice> iterator = remoteDeviceList.iterator();
        while (iterator.hasNext()) {
            device = iterator.next();
            if (device.getAddress().equals(bluetoothMAC)) {
                break;
            }
            device = null;
        }
        return device;
    }
}
