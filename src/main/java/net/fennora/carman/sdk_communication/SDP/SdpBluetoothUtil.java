/*
 * Checks for a Bluetooth adapter that is on and, from Android 12, the connect permission. When
 * either check fails it asks the Bluetooth connect manager to prompt the user and returns its
 * code. Otherwise it starts a link-service connect of type 3 and later tells the manager whether
 * the link came up.
 */
package net.fennora.carman.sdk_communication.SDP;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.bluetooth.BluetoothConnectManager;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.BluetoothUtil;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

/**
 * Bluetooth networking: over Bluetooth the head unit hands over its Wi-Fi Direct data, then the
 * link comes up (connect type 3). 0 means the networking has started and is awaited.
 */
public class SdpBluetoothUtil {
    private static final String TAG = "SdpBluetoothUtil";
    public static final int RESULT_WAITING = 0;
    public static final int RESULT_BLUETOOTH_OFF = 1;
    public static final int RESULT_NO_PERMISSION = 2;
    /**
     * Also stored as the last connect type, so reconnect reuses it.
     */
    public static final int CONNECT_TYPE = 3;

    public static int connectToBtAndGetWifiDirectInfo() {
        return connectToBtAndGetWifiDirectInfo(null);
    }

    public static int connectToBtAndGetWifiDirectInfo(BluetoothDevice device) {
        // getInstance ignores its argument, so null is fine.
        PXCService service = PXCService.getInstance(null);
        BluetoothConnectManager manager = EcManager.getBluetoothConnectManager();
        String carBtName = service.getLastCarName();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            manager.callbackRequestBluetoothEnable(carBtName);
            return RESULT_BLUETOOTH_OFF;
        }
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT)) {
            manager.callbackRequestBluetoothPermission(carBtName);
            return RESULT_NO_PERMISSION;
        }
        // The device only names this log line; connect gets no name or MAC, so any unit that
        // answers is accepted.
        L.d(TAG, "networking with " + (device == null ? carBtName : BluetoothUtil.toStr(device)));
        // Returns at once; ERR_BUSY and ERR_NOT_STARTED also reach onError and are reported to the
        // manager as false.
        service.connect(CONNECT_TYPE, null, null, PXCService.DEFAULT_TIMEOUT, new PXCService.ConnectListener() {
            @Override
            public void onSuccess() {
                manager.onReceiveBluetoothIsConnected(true);
            }

            @Override
            public void onError(int code, String message) {
                manager.onReceiveBluetoothIsConnected(false);
            }
        });
        return RESULT_WAITING;
    }
}
