package net.fennora.carman.ec;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import net.fennora.carman.AccessoryManager;
import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.AdbGuideManager;
import net.fennora.carman.utils.BlueToothPhoneTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the car link tells the phone utilities: the replies to adb shell commands, the car's
 * requests for the Bluetooth dialog and the A2DP tip, and the ADB guide when a link comes up.
 */
final class PhoneToolsLink {
    /** the ADB guide's transport types: USB (the car is the phone's adb host) or wireless */
    private static final int TRANSPORT_USB = 0, TRANSPORT_WIRELESS = 1;
    private static ContentObserver sAdbObserver;

    private PhoneToolsLink() {
    }

    static void init(PXCService service) {
        service.setFrameHandler(PxcFrame.C2P_ADB_SHELL_RESULT, ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD::onResult);
        service.setFrameHandler(PxcFrame.C2P_OPEN_BLUETOOTH, frame -> {
            int operateState = json(frame).optInt("operateState", -1);
            CBThreadPoolExecutor.runOnMainThread(() -> BlueToothPhoneTools.showBlueToothDialog(operateState));
        });
        service.setFrameHandler(PxcFrame.C2P_SWITCH_A2DP_TIP,
                frame -> CBThreadPoolExecutor.runOnMainThread(BlueToothPhoneTools::showSwitchA2DPDialog));
        // the "turn off USB debugging" prompt closes once USB debugging is off
        sAdbObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                AdbGuideManager.getInstance().dismissDialog();
            }
        };
        MainApplication.getInstance().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, sAdbObserver);
    }

    static void release() {
        if (sAdbObserver == null) return;
        MainApplication.getInstance().getContentResolver().unregisterContentObserver(sAdbObserver);
        sAdbObserver = null;
    }

    /** The link is up (link thread); after the car screen's start, so a car dialog has its screen. */
    static void onConnected(PXCForCar car) {
        int transportType = car.getConnectType() == AccessoryManager.CONNECT_TYPE_USB ? TRANSPORT_USB : TRANSPORT_WIRELESS;
        CBThreadPoolExecutor.runOnMainThread(() -> AdbGuideManager.getInstance().updateNeedShowAdbGuideSP(transportType));
    }

    private static JSONObject json(PxcFrame frame) {
        try {
            return frame.payload.length == 0 ? new JSONObject() : new JSONObject(frame.text());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
