/*
 * Registers handlers on PXCService for the car's virtual-screen, voice wake-up status and home-key
 * frames, and applies client info and link status when EcManager passes them on. Each handler
 * parses its frame on the link thread and moves the UI and projection work to the main thread.
 * Opening the virtual screen needs a live link. Closing it releases the display and sets the link
 * status back to connected.
 */
package net.fennora.carman.ec;

import android.view.Display;
import android.view.View;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.mirror.MirrorStandardDialog;
import net.fennora.carman.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.carman.common.base.mirror.VirtualScreenRootManager;
import net.fennora.carman.common.base.mirror.VirtualScreenRootView;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the car link tells the car screen: the virtual screen on the car's request or client info,
 * the status bar's client info and voice wake-up (MVW) state, the car's home key, and the link
 * status.
 */
final class CarScreenLink {
    /**
     * No instances: every member is static.
     */
    private CarScreenLink() {
    }

    static void init(PXCService service) {
        service.setFrameHandler(PxcFrame.C2P_VIRTUAL_SCREEN, frame -> {
            // A missing "open" key, an empty payload and bad JSON all count as open, so a bare
            // frame opens the screen.
            boolean open = json(frame).optBoolean("open", true);
            CBThreadPoolExecutor.runOnMainThread(() -> setVirtualScreen(service, open));
        });
        service.setFrameHandler(PxcFrame.C2P_MVW_STATUS, frame -> {
            // Here the default is false, so a bare frame reports wake-up as off.
            boolean open = json(frame).optBoolean("open");
            CBThreadPoolExecutor.runOnMainThread(() -> SplitScreenStatusBarManager.get().onMVWStatusChanged(open));
        });
        service.setFrameHandler(PxcFrame.C2P_HOME_KEY, frame -> CBThreadPoolExecutor.runOnMainThread(() -> {
            // Only a VirtualScreenRootView on the projection's current default display takes the
            // home key; any other root ignores it.
            View root = VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId());
            if (root instanceof VirtualScreenRootView) ((VirtualScreenRootView) root).pressHome();
        }));
    }

    /** The link is up (link thread). */
    static void onConnected(PXCService service, PXCForCar car) {
        JSONObject info = car.getClientInfo();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // Missing keys read as false, so a client that sends no info gets wake-up and text off
            // and no virtual screen.
            SplitScreenStatusBarManager.get().onReceiveClientInfo(info.optBoolean("mvwOpen"), info.optBoolean("supportVrText"));
            if (info.optBoolean("virtualScreen")) setVirtualScreen(service, true);
        });
    }

    /** Main thread. */
    static void onStatusChanged(int status) {
        if (status == PXCForCar.STATUS_DISCONNECTED) MediaProjectService.getInstance().releaseVirtualScreen();
        MirrorStandardDialog.onEcStatusChanged(status);
    }

    private static void setVirtualScreen(PXCService service, boolean open) {
        MediaProjectService projection = MediaProjectService.getInstance();
        if (open) {
            // While the link reports not connecting, an open request is dropped, not kept for
            // later.
            if (service.getPXCForCar().isConnecting()) {
                projection.startVirtualScreen(MainApplication.getInstance(), service.getPXCForCar().getClientInfo());
            }
        } else if (projection.getDefaultDisplayId() != Display.INVALID_DISPLAY) {
            projection.releaseVirtualScreen();
            // The status is set on a pool thread, not on the main thread this method runs on.
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> service.setEcStatus(PXCForCar.STATUS_CONNECTED));
        }
    }

    private static JSONObject json(PxcFrame frame) {
        try {
            return frame.payload.length == 0 ? new JSONObject() : new JSONObject(frame.text());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
