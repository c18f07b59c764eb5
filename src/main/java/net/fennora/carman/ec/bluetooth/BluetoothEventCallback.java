package net.fennora.carman.ec.bluetooth;

/**
 * What the Bluetooth networking needs from the user; name is the car's Bluetooth name.
 */
public interface BluetoothEventCallback {
    void onReceiveRequestBluetoothPermission(String name);

    void onReceiveRequestBluetoothEnable(String name);

    void onReceiveBluetoothIsConnected(boolean connected);
}
