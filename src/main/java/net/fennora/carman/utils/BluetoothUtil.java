/*
 * Reads the state of the phone's default Bluetooth adapter for logs and connection checks,
 * returning null, false or "?" instead of throwing. The profile queries and the adapter name first
 * pass through connectGranted, which requires BLUETOOTH_CONNECT only from Android 12 (S) on. Each
 * adapter call still catches SecurityException and maps it to the same fallback as a missing
 * adapter.
 */
package net.fennora.carman.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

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
            // getName can throw without the connect permission; the log text then shows "?" for
            // the name and still prints the address.
            name = "?";
        }
        return "BluetoothDevice{name=" + name + ", address=" + device.getAddress() + "}";
    }

    /** The phone has Bluetooth and it is on. */
    public static boolean isBlueToothOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBlueToothHeadsetConnected() {
        // True when the hands-free headset profile reports STATE_CONNECTED on the adapter.
        return isProfileConnected(BluetoothProfile.HEADSET);
    }

    public static boolean isBlueToothA2DPConnected() {
        return isProfileConnected(BluetoothProfile.A2DP);
    }

    /** The adapter's name, or null without an adapter or the permission to read it. */
    @SuppressLint("MissingPermission")
    public static String getBlueToothAdapterName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !connectGranted()) return null;
        try {
            return adapter.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private static boolean isProfileConnected(int profile) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter (a phone without Bluetooth) and a missing permission both read as not
        // connected, so callers cannot tell the two apart.
        if (adapter == null || !connectGranted()) return false;
        try {
            return adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    private static boolean connectGranted() {
        // Before Android 12 the connect permission does not exist, so the check passes; from S on
        // the runtime grant decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT);
    }
}
