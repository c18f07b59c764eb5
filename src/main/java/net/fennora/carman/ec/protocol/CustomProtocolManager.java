package net.fennora.carman.ec.protocol;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_CUSTOM_DATA;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PxcFrame;

/**
 * Custom data between the app and the head unit: a type and bytes, both ways.
 */
public class CustomProtocolManager {
    private final PXCForCar mCar;
    private volatile CustomProtocolCallback mCallback;

    public CustomProtocolManager(PXCForCar car) {
        mCar = car;
    }

    /** False when the link is down and nothing was sent. */
    public boolean sendCustomData(int cmdType, byte[] data) {
        if (!mCar.isConnecting()) return false;
        mCar.addSendCmdIfConnected(new ECP_P2C_CUSTOM_DATA(MainApplication.getInstance(), cmdType, data));
        return true;
    }

    public void setCustomProtocolCallback(CustomProtocolCallback callback) {
        mCallback = callback;
    }

    /** Custom data from the head unit, handed to the callback on the main thread. */
    public void onReceive(PxcFrame frame) {
        int type = frame.customType();
        byte[] data = frame.customData();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            CustomProtocolCallback callback = mCallback;
            if (callback != null) callback.onReceiveCustomProtocol(type, data);
        });
    }
}
