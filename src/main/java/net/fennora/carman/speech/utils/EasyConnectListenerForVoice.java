package net.fennora.carman.speech.utils;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;

import java.util.ArrayList;
import java.util.List;

/**
 * Voice actions that wait for the car to show the phone (status 3 or 4): they run on the main
 * thread a moment after it does; a disconnect drops them.
 */
public class EasyConnectListenerForVoice {
    private static final long DELAY_MS = 300;
    private static final EasyConnectListenerForVoice INSTANCE = new EasyConnectListenerForVoice();
    private final List<Runnable> pending = new ArrayList<>();

    public static EasyConnectListenerForVoice getInstance() {
        return INSTANCE;
    }

    private static boolean shown(int status) {
        return status == 3 || status == 4;
    }

    public synchronized void addOnEasyConnectedDelay(Runnable runnable) {
        if (shown(PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getStatus())) {
            CBThreadPoolExecutor.runOnMainThread(runnable, DELAY_MS);
        } else {
            pending.add(runnable);
        }
    }

    /** The link status changed (EcManager). */
    public synchronized void onEcStatusChanged(int status) {
        if (shown(status)) {
            for (Runnable runnable : pending) CBThreadPoolExecutor.runOnMainThread(runnable, DELAY_MS);
        }
        if (shown(status) || status == PXCForCar.STATUS_DISCONNECTED) pending.clear();
    }
}
