package net.fennora.carman.common.voice.record;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

/**
 * Voice recording; it records through the car's Bluetooth microphone.
 */
public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final int REQUEST_ENABLE_BLUETOOTH = 0x4254;

    /** Asks the user to switch Bluetooth on (apps may not switch it themselves). */
    public static void enableBlueTooth(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionCheck.checkPermissionGrant(Manifest.permission.BLUETOOTH_CONNECT)) {
            L.d(TAG, "enableBlueTooth: no bluetooth connect permission");
            return;
        }
        try {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        } catch (ActivityNotFoundException e) {
            L.e(TAG, e);
        }
    }
}
