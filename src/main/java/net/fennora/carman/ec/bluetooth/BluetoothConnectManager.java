/*
 * Listens for system Bluetooth broadcasts and turns them into calls on two app callbacks. The
 * status callback hears about adapter on/off, device disconnects and connected bonded devices; the
 * event callback hears requests to enable Bluetooth or ask for its permission, and reports of
 * connection to the car. init registers one receiver on the application context and release
 * unregisters it, so the listener exists only between those two calls. Bonded-device and event
 * notifications are posted to the main thread, and each reads its callback field when it runs, not
 * when it is scheduled. Connecting to EC over Bluetooth is delegated to SdpBluetoothUtil.
 */
package net.fennora.carman.ec.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.SDP.SdpBluetoothUtil;
import net.fennora.carman.utils.BluetoothUtil;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

public class BluetoothConnectManager implements IBluetoothConnectManager {

    private static final String TAG = "BluetoothConnectManager";

    /**
     * Non-null exactly while the receiver is registered; init and release check it so repeated
     * calls do nothing.
     */
    private Receiver receiver;
    private BluetoothConnectStatusCallback mStatusCallback;
    private BluetoothEventCallback mEventCallback;

    @Override
    public void setBluetoothConnectStatusCallback(BluetoothConnectStatusCallback callback) {
        this.mStatusCallback = callback;
    }

    @Override
    public void setBluetoothEventCallback(BluetoothEventCallback callback) {
        this.mEventCallback = callback;
    }

    /**
     * Both connect methods pass through the int returned by SdpBluetoothUtil; this form takes no
     * device, while the other targets the given one.
     */
    @Override
    public int checkConnect2EcWithBluetooth() {
        return SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo();
    }

    @Override
    public int connect2EcWithBluetooth(BluetoothDevice device) {
        return SdpBluetoothUtil.connectToBtAndGetWifiDirectInfo(device);
    }

    public void init() {
        if (receiver == null) {
            receiver = new Receiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainApplication.getInstance().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                MainApplication.getInstance().registerReceiver(receiver, intentFilter);
            }
        }
    }

    /**
     * Without a prior init this does nothing, which avoids unregistering a receiver that was never
     * registered, a call that would throw.
     */
    public void release() {
        if (receiver != null) {
            MainApplication.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast's extras are logged first, before any filtering by action.
            printExtra(intent);
            String action = intent.getAction();
            if (action != null) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        // From Android 12 on, getBondState needs BLUETOOTH_CONNECT, so without
                        // that permission the event is only logged and dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT)) {
                            L.e(TAG, "onReceive CONNECTED not has bluetooth connect permission");
                        } else {
                            int bondState = device.getBondState();
                            // An ACL link to an already bonded device counts as a connection. A
                            // device that bonds for the first time is also reported through
                            // ACTION_BOND_STATE_CHANGED, so one device can be reported twice.
                            handleBondStateChanged(device, bondState);
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing extra gives -1, which handleBondStateChanged ignores; it also
                    // ignores a null device.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    handleBondStateChanged(device, bondState);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Disconnects are reported for any device, bonded or not, and run on the
                    // receiver's thread with no delay.
                    if (device != null) {
                        if (mStatusCallback != null) {
                            mStatusCallback.onBluetoothDeviceDisconnect(device);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    if (mStatusCallback != null) {
                        // Transitional states such as turning on or turning off, and a missing
                        // extra (-1), fall through to default and are not reported.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                mStatusCallback.onBluetoothStatusChanged(true);
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                mStatusCallback.onBluetoothStatusChanged(false);
                                break;
                            default:
                        }
                    }
                }
            }
        }
    }

    /**
     * Only BOND_BONDED leads to a notification; BOND_NONE and BOND_BONDING are ignored.
     */
    private void handleBondStateChanged(BluetoothDevice device, int bondState) {
        if (device != null) {
            switch (bondState) {
                case BluetoothDevice.BOND_BONDED:
                    // The connected callback is posted to the main thread 120 ms later instead of
                    // being called from the receiver.
                    CBThreadPoolExecutor.runOnMainThread(() -> notifyDeviceConnected(device), 120);
                    break;
                case BluetoothDevice.BOND_NONE:
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyDeviceConnected(BluetoothDevice device) {
        if (mStatusCallback != null) {
            mStatusCallback.onBluetoothDeviceConnected(device);
        }
    }

    public void callbackRequestBluetoothEnable(String carBtName) {
        L.d(TAG, "callbackRequestBluetoothEnable() carBtName:" + carBtName + ", mEventCallback: " + mEventCallback);
        // Because the call is posted, the callback used is whatever mEventCallback holds when the
        // task runs; the log line shows the value at call time.
        CBThreadPoolExecutor.runOnMainThread(() -> notifyRequestBluetoothEnable(carBtName));
    }

    public void callbackRequestBluetoothPermission(String carBtName) {
        L.d(TAG, "callbackRequestBluetoothPermission() carBtName:" + carBtName + ", mEventCallback: " + mEventCallback);
        CBThreadPoolExecutor.runOnMainThread(() -> notifyRequestBluetoothPermission(carBtName));
    }

    public void onReceiveBluetoothIsConnected(boolean isConnected) {
        L.d(TAG, "callbackRequestBluetoothIsConnected isConnect:" + isConnected + ", mEventCallback: " + mEventCallback);
        CBThreadPoolExecutor.runOnMainThread(() -> notifyBluetoothConnected(isConnected));
    }

    /**
     * BluetoothDevice values are formatted with BluetoothUtil.toStr; other values use their string
     * form.
     */
    private void printExtra(Intent intent) {
        L.d(TAG, "printExtra() action：" + intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    Object value = bundle.get(key);
                    if (value instanceof BluetoothDevice) {
                        L.d(TAG, "key:" + key + ", value:" + BluetoothUtil.toStr(((BluetoothDevice) value)));
                    } else {
                        L.d(TAG, "key:" + key + ", value:" + value);
                    }
                }
            }
        }
    }

    private void notifyRequestBluetoothEnable(String carBtName) {
        if (this.mEventCallback != null) {
            mEventCallback.onReceiveRequestBluetoothEnable(carBtName);
        }
    }

    private void notifyBluetoothConnected(boolean isConnected) {
        if (this.mEventCallback != null) {
            mEventCallback.onReceiveBluetoothIsConnected(isConnected);
        }
    }

    private void notifyRequestBluetoothPermission(String carBtName) {
        if (this.mEventCallback != null) {
            mEventCallback.onReceiveRequestBluetoothPermission(carBtName);
        }
    }
}
