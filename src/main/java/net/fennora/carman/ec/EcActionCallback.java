package net.fennora.carman.ec;

import android.app.Activity;

/**
 * Requests of the head unit to the app, each with the current top activity.
 */
public interface EcActionCallback {
    void onHandleMediaProjectionPermission(boolean status);

    void onReceiveTrueMirrorSwitchForeground(Activity activity);

    void onReceiveRequestAlertPermission(Activity activity);

    void onReceiveRequestMediaProjection(Activity activity);

    void onReceiveOpenNaviSwitchForeground(Activity activity);

    void onReceiveRequestBackgroundLocation(Activity activity);

    void onReceiveRequestIgnoreBatteryOptimization(Activity activity);

    void onReceiveOpenLocalMusicSwitchForeground(Activity activity);

    void onReceiveRequestReadExternalStoragePermission(Activity activity);

    /** True when the host prompted the user. */
    boolean onReceiveRequestBackgroundRunningPermission(Activity activity);
}
