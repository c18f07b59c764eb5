/*
 * Reacts to Bluetooth ACL connect and disconnect, the adapter turning off and pairing requests.
 * Each of the first three is handled 100 ms later on BluetoothAutoLinkHelper's handler. A connect
 * is passed to the helper and then to the voice and music modules. A disconnect or adapter-off
 * tells voice the link is down and may dismiss the speech dialog. A pairing request stops any
 * running discovery.
 */
package net.fennora.carman.common.bluetoothpair;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import net.fennora.carman.bridge.MusicBridge;
import net.fennora.carman.bridge.VoiceBridge;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

public class BluetoothReceiver extends BroadcastReceiver {
    public static final String TAG = "BluetoothReceiver";
    /**
     * Returned when the state extra is missing; it matches neither handled case, so such an intent
     * is ignored.
     */
    public int DEFAULT_VALUE_BLUETOOTH = 1000;
    /**
     * Static, so it is shared by every instance: once any instance registers, register calls on
     * other instances do nothing.
     */
    private static boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        L.d(TAG, "onReceive action = " + action);

        final BluetoothAutoLinkHelper helper = BluetoothAutoLinkHelper.getInstance();
        Handler handler = helper.getHandler();
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            handler.postDelayed(() -> handleAclConnected(helper), 100);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            handler.postDelayed(this::handleAclDisconnected, 100);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, DEFAULT_VALUE_BLUETOOTH);
            switch (bluetoothState) {
                // Both the turning-off and off states schedule the handler, so one power-off can
                // run handleStateOff twice.
                case BluetoothAdapter.STATE_TURNING_OFF://正在关闭蓝牙
                case BluetoothAdapter.STATE_OFF://关闭蓝牙
                    handler.postDelayed(this::handleStateOff, 100);
                    break;
                default:
                    break;
            }
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            boolean hasScanPermission = true;
            // From Android 12 (S) both runtime permissions must be granted before discovery is
            // cancelled; on older versions the check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                hasScanPermission = PermissionCheck.checkPermissionGrant(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            }
            // 配对时取消扫描
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (hasScanPermission && adapter.isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
        }
    }

    /**
     * The receiver is registered on the given activity and has to be unregistered through that
     * same activity.
     */
    public void registerBluetoothReceiver(Activity activity) {
        if (!registered) {
            L.d(TAG, "registerBluetoothReceiver");
            registered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(this, filter);
            }
        }
    }


    public void unRegisterBluetoothReceiver(Activity activity) {
        if (registered) {
            L.d(TAG, "unRegisterBluetoothReceiver");
            registered = false;
            // Any exception from unregistering, for example when this instance was never
            // registered with that activity, is only logged; the flag is already cleared.
            try {
                activity.unregisterReceiver(this);
            } catch (Exception e) {
                L.e(TAG, "e = " + e.getMessage());
            }
        }
    }

    /**
     * Music learns of the disconnect first. The speech dialog is dismissed only when the helper is
     * not showing TTS for DA voice, and voice is then told the link is down.
     */
    private void handleAclDisconnected() {
        MusicBridge.getImpl().onBluetoothStateChanged(false);
        if (!BluetoothAutoLinkHelper.getInstance().showTTSForDAVoice()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
        VoiceBridge.getImpl().onBlueToothReConnect(false);
    }

    /**
     * Uses the helper captured when the broadcast arrived. The helper is updated before the voice
     * and music modules are told of the reconnect.
     */
    private static void handleAclConnected(BluetoothAutoLinkHelper helper) {
        helper.onAclConnected();
        VoiceBridge.getImpl().onBlueToothReConnect(true);
        MusicBridge.getImpl().onBluetoothStateChanged(true);
    }

    /**
     * Same as a disconnect, except that the music module is not informed.
     */
    private void handleStateOff() {
        if (!BluetoothAutoLinkHelper.getInstance().showTTSForDAVoice()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
        VoiceBridge.getImpl().onBlueToothReConnect(false);
    }


}
