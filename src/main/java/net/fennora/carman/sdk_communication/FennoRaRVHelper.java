package net.fennora.carman.sdk_communication;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_STOP_OVERLAY;

/**
 * The car's overlays over the phone's screen.
 */
public class FennoRaRVHelper {
    /** the safe-drive overlay */
    public static final int OVERLAY_SAFE_DRIVE = 1;
    private static final FennoRaRVHelper INSTANCE = new FennoRaRVHelper();

    public static FennoRaRVHelper getInstance() {
        return INSTANCE;
    }

    /** Stops the overlays in the mask (Integer.MAX_VALUE: all). */
    public void stopOverLay(int mask) {
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar()
                .addSendCmdIfConnected(new ECP_P2C_STOP_OVERLAY(MainApplication.getInstance(), mask));
    }
}
