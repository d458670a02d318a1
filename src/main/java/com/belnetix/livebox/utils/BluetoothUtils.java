/*
 * Looks up a public no-argument method named createBond on the given class by reflection, calls it
 * on the device and unboxes its Boolean result.
 */
package com.belnetix.livebox.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothUtils {

    /**
     * Starts pairing through btClass's createBond method; returns its result.
     */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }
}
