package net.fennora.carman.common.base;

import net.fennora.carman.sdk_communication.P2C.ECP_P2C_RESTART_MIRROR;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;

/**
 * The car's split-screen mirror (the phone beside the car's own screen), when the car has one.
 */
public class SplitMirrorManager {
    private static final SplitMirrorManager INSTANCE = new SplitMirrorManager();

    public static SplitMirrorManager getInstance() {
        return INSTANCE;
    }

    private static PXCForCar car() {
        return PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    }

    /** The linked car mirrors in split screen (client info "splitMirror"). */
    public boolean supportSplitMirror() {
        return car().isConnecting() && car().getClientInfo().optBoolean("splitMirror");
    }

    public void restartMirror() {
        car().addSendCmdIfConnected(new ECP_P2C_RESTART_MIRROR(MainApplication.getInstance()));
    }
}
