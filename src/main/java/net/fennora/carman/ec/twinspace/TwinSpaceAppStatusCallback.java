package net.fennora.carman.ec.twinspace;

import android.app.Activity;

import java.util.List;

/**
 * The twin space's apps, on the main thread. Every change hands over the whole list.
 */
public interface TwinSpaceAppStatusCallback {
    /** status values of onAppDownloadStatusChanged */
    int DOWNLOAD_START = 0;
    int DOWNLOAD_PROGRESS = 1;
    int DOWNLOAD_PAUSE = 2;
    int DOWNLOAD_COMPLETE = 3;

    void onSupportVm(boolean isSupport);

    void onAppListChanged(List<TwinSpaceApp> list);

    void onInstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status);

    void onUninstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status);

    /** The head unit asks to install an app that only the market offers. */
    void onReceiveInstallAppByMarker(Activity activity, TwinSpaceApp app);

    /** The head unit asks to install an app that is downloaded. */
    void onReceiveInstallAppByDownload(Activity activity, TwinSpaceApp app);

    /** The head unit asks to install an app from the phone. */
    void onReceiveInstallApp(TwinSpaceApp app);

    void onAppDownloadStatusChanged(List<TwinSpaceApp> apps, TwinSpaceApp app, int status);

    void onAppDownloadError(List<TwinSpaceApp> apps, TwinSpaceApp app);

    void onAppOpenPage(TwinSpaceApp app);

    void onAppClosePage(TwinSpaceApp app);
}
