package net.fennora.carman.common.orientation;

import android.content.Context;

import net.fennora.carman.sdk_communication.P2C.ECP_P2C_ORIENTATION;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * Tells the head unit how to show the app the phone opened for it.
 */
public class ChangeOrientationHandle {
    /** 100 landscape, 200 portrait; dropped while the car link is down. */
    public static void setOrientation(int orientation, Context context) {
        L.d("ChangeOrientationHandle", "orientation " + orientation);
        PXCService.getInstance(context).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_ORIENTATION(context, orientation));
    }
}
