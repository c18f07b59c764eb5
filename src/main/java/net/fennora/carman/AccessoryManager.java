/*
 * Filters an activity's incoming intents; a USB accessory attach that carries the accessory starts
 * a PXCService connection with the USB type and the service's default timeout. The connect
 * listener only logs the outcome.
 */
package net.fennora.carman;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * 处理配件连接的intent: a USB accessory attach starts the link to the head unit with connect type
 * 1 (USB); other intents are ignored.
 */
public class AccessoryManager {
    private static final String TAG = "AccessoryManager";
    public static final int CONNECT_TYPE_USB = 1;
    private static final AccessoryManager INSTANCE = new AccessoryManager();

    public static AccessoryManager getInstance() {
        return INSTANCE;
    }

    public void onReceiveIntent(Activity activity, Intent intent, boolean fromCreate) {
        // Null intents and other actions return before anything is logged.
        if (intent == null || !UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) return;
        UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
        if (accessory == null) return;
        L.d(TAG, "onReceiveIntent accessory " + accessory + " fromCreate=" + fromCreate);
        PXCService service = PXCService.getInstance(activity);
        // A link already being set up is left alone, so a repeated attach intent starts no second
        // connection; fromCreate is only logged.
        if (service.getPXCForCar().isConnecting()) return;
        service.connect(CONNECT_TYPE_USB, null, null, PXCService.DEFAULT_TIMEOUT, new PXCService.ConnectListener() {
            @Override
            public void onSuccess() {
                L.d(TAG, "accessory link up");
            }

            @Override
            public void onError(int code, String message) {
                L.e(TAG, "accessory link failed " + code + ": " + message);
            }
        });
    }
}
