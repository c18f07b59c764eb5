package net.fennora.carman.ec.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth networking to the head unit. The connect methods return 0 while the networking is
 * awaited.
 */
public interface IBluetoothConnectManager {
    void setBluetoothConnectStatusCallback(BluetoothConnectStatusCallback callback);

    void setBluetoothEventCallback(BluetoothEventCallback callback);

    int checkConnect2EcWithBluetooth();

    int connect2EcWithBluetooth(BluetoothDevice device);
}
