package net.fennora.carman.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth helpers.
 */
public class BluetoothUtil {

    /** Log text of a device: its name (when readable) and address. */
    @SuppressLint("MissingPermission")
    public static String toStr(BluetoothDevice device) {
        if (device == null) return "null";
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = "?";
        }
        return "BluetoothDevice{name=" + name + ", address=" + device.getAddress() + "}";
    }
}
