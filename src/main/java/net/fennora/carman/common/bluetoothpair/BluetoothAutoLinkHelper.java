package net.fennora.carman.common.bluetoothpair;

import android.os.Handler;
import android.os.Looper;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * Links the phone to the car again when Bluetooth brings them together: an ACL link that comes up
 * while the car link is down reconnects the last head unit.
 */
public class BluetoothAutoLinkHelper {
    private static final String TAG = "BluetoothAutoLinkHelper";
    /** the reconnect reason: a Bluetooth ACL link came up */
    private static final int REASON_ACL_CONNECTED = 1;
    private static final BluetoothAutoLinkHelper INSTANCE = new BluetoothAutoLinkHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static BluetoothAutoLinkHelper getInstance() {
        return INSTANCE;
    }

    /** The main thread's handler. */
    public Handler getHandler() {
        return handler;
    }

    public void onAclConnected() {
        boolean linked = EcManager.getManager().isPxcConnected();
        L.d(TAG, "onAclConnected, car linked " + linked);
        if (!linked) EcManager.getManager().reconnectedEc(null, REASON_ACL_CONNECTED);
    }

    /**
     * A DA car plays the voice assistant's prompts over the car link, so its speech dialog stays
     * when Bluetooth drops.
     */
    public boolean showTTSForDAVoice() {
        PXCForCar car = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return car.isConnecting() && car.isDAProduct();
    }
}
