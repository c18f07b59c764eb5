/*
 * Keeps the net-link service switch in the app's preferences and sends it to the head unit when it
 * changes or when sendNetLinkService is called. It also reads the current state of the
 * alert-window, battery-optimization and screen-capture permissions. The constructor registers a
 * handler for the head unit's net-link status report. That report is JSON with an enable flag and
 * a saved-KB count; it is parsed on the thread that delivers the frame and passed to the
 * settings-changed callback on the main thread.
 */
package net.fennora.carman.ec.settings;

import android.content.Context;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_NET_LINK_SERVICE;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SettingsCompat;
import net.fennora.carman.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EC settings: the net-link service switch (kept in the settings and told to the head unit)
 * and the current state of the permissions projection needs.
 */
public class EcSettings {
    private static final String TAG = "EcSettings";
    private static final String SP_NET_LINK = "net_link_service_enabled";
    private final PXCService mService;
    private volatile EcSettingsChangedCallback mCallback;

    public EcSettings(PXCService service) {
        mService = service;
        // Registered before any callback can be set, so a report that arrives with no callback is
        // parsed and then dropped.
        service.setFrameHandler(PxcFrame.C2P_NET_LINK_STATUS, this::onNetLinkStatus);
    }

    private static Context ctx() {
        return MainApplication.getInstance();
    }

    public void setNetLinkServiceEnabled(boolean enabled) {
        // Stored before sending, because sendNetLinkService reads the value back from the
        // preferences rather than taking the argument.
        SpUtil.put(ctx(), SP_NET_LINK, enabled);
        sendNetLinkService();
    }

    public boolean isNetLinkServiceEnabled() {
        return SpUtil.getBoolean(ctx(), SP_NET_LINK, false);
    }

    /** Tells the head unit the switch, if linked (also on each connect). */
    public void sendNetLinkService() {
        mService.getPXCForCar().addSendCmdIfConnected(new ECP_P2C_NET_LINK_SERVICE(ctx(), isNetLinkServiceEnabled()));
    }

    public boolean hasAlertWindowPermission() {
        return SettingsCompat.hasSystemAlertWindowPermission(ctx());
    }

    public boolean hasIgnoreBatteryOptimization() {
        return SettingsCompat.hasIgnoreBatteryOptimization(ctx());
    }

    /** True while a screen-capture consent is in force (the mirror holds its projection). */
    public boolean hasMediaProjectionPermission() {
        return MediaProjectService.getInstance().isProjectionConnected();
    }

    public void setSettingsChangedCallback(EcSettingsChangedCallback callback) {
        mCallback = callback;
    }

    private void onNetLinkStatus(PxcFrame frame) {
        try {
            JSONObject json = new JSONObject(frame.text());
            boolean enable = json.getBoolean("enable");
            // optInt gives 0 when savedKB is absent, while a missing or non-boolean enable throws,
            // and the report is logged and dropped.
            int savedKB = json.optInt("savedKB");
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // Read once into a local, so the null check and the call use the same value even
                // if setSettingsChangedCallback runs on another thread in between.
                EcSettingsChangedCallback callback = mCallback;
                if (callback != null) callback.onNetLinkServiceStatusChanged(enable, savedKB);
            });
        } catch (JSONException e) {
            L.e(TAG, "bad net-link report: " + frame.text());
        }
    }
}
