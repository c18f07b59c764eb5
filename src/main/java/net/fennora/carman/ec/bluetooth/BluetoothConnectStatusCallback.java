package net.fennora.carman.ec.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth device and adapter changes, on the main thread.
 */
public interface BluetoothConnectStatusCallback {
    void onBluetoothDeviceConnected(BluetoothDevice device);

    void onBluetoothDeviceDisconnect(BluetoothDevice device);

    void onBluetoothStatusChanged(boolean isOpen);
}
