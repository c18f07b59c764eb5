/*
 * Singleton that registers itself with TwinSpaceManager when the class loads. It converts each
 * twin-space event into the InstallAppInfo form the home uses and passes it to the registered list
 * callbacks or download listeners. Lists are converted afresh for each callback, so no two
 * callbacks share a list object. Copy-on-write lists let callbacks register or unregister during
 * delivery, and an event still goes to the set present when delivery began. Power-on start, error
 * and off, the install-request events and the page events are ignored.
 */
package net.fennora.carman.mirror.vm;

import android.app.Activity;

import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.ec.twinspace.TwinSpaceApp;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatusCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceInstallStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;
import net.fennora.carman.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.carman.ec.twinspace.TwinSpaceRunStatusCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the twin space's app events on to the home: list, install and uninstall to the
 * VmAppListStatusCallbacks, downloads to the VmAppDownloadListeners (main thread). Each is
 * registered once however often it registers.
 */
public class VmMirrorAppHelper implements TwinSpaceAppStatusCallback, TwinSpaceRunStatusCallback {
    /**
     * Eager instance, so the constructor's addListener runs once, on first use of the class.
     */
    private static final VmMirrorAppHelper INSTANCE = new VmMirrorAppHelper();
    private final CopyOnWriteArrayList<VmAppListStatusCallback> listCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VMBridge.VmAppDownloadListener> downloadListeners = new CopyOnWriteArrayList<>();

    private VmMirrorAppHelper() {
        TwinSpaceManager.addListener(this);
    }

    public static VmMirrorAppHelper getInstance() {
        return INSTANCE;
    }

    public void registerVmAppListStatusCallback(VmAppListStatusCallback cb) {
        listCallbacks.addIfAbsent(cb);
    }

    public void unregisterVmAppListStatusCallback(VmAppListStatusCallback cb) {
        listCallbacks.remove(cb);
    }

    public void registerDownloadVmAppListener(VMBridge.VmAppDownloadListener l) {
        downloadListeners.addIfAbsent(l);
    }

    public void unRegisterDownloadVmAppListener(VMBridge.VmAppDownloadListener l) {
        downloadListeners.remove(l);
    }

    private static List<VMBridge.InstallAppInfo> infos(List<TwinSpaceApp> list) {
        return TwinSpaceMoreAppUtils.toInstallAppInfos(list);
    }

    /**
     * Maps the status through TwinSpaceMoreAppUtils, then overrides it with STATE_FAILED only for
     * a failed install; passing null keeps the mapped state.
     */
    private static VMBridge.InstallAppInfo info(TwinSpaceApp app, TwinSpaceInstallStatus status) {
        VMBridge.InstallAppInfo info = TwinSpaceMoreAppUtils.toInstallAppInfo(app);
        if (status == TwinSpaceInstallStatus.STATUS_FAILURE) info.vmInstallState = VMBridge.InstallAppInfo.STATE_FAILED;
        return info;
    }

    @Override
    public void onPowerOnComplete(List<TwinSpaceApp> list) {
        for (VmAppListStatusCallback cb : listCallbacks) cb.onVmListInited(infos(list));
    }

    @Override
    public void onAppListChanged(List<TwinSpaceApp> list) {
        for (VmAppListStatusCallback cb : listCallbacks) cb.onReceiveChannel(infos(list));
    }

    @Override
    public void onInstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status) {
        // installStatus is the enum ordinal, which the callback reads as 0 start, 1 complete, 2
        // failure; reordering the enum's constants changes what listeners receive.
        for (VmAppListStatusCallback cb : listCallbacks) cb.onInstallAppStatusChanged(infos(list), info(app, status), status.ordinal());
    }

    @Override
    public void onUninstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status) {
        // The uninstalled app keeps its mapped state even on failure, unlike an installed one.
        for (VmAppListStatusCallback cb : listCallbacks) cb.onUnInstallAppStatusChanged(infos(list), info(app, null), status.ordinal());
    }

    /** A progress report that comes after the download ended is dropped. */
    @Override
    public void onAppDownloadStatusChanged(List<TwinSpaceApp> apps, TwinSpaceApp app, int status) {
        // One InstallAppInfo is built per event, and the same object goes to every listener.
        VMBridge.InstallAppInfo info = info(app, null);
        for (VMBridge.VmAppDownloadListener l : downloadListeners) {
            // Of the four codes handled, progress also needs the app to still be DOWNLOADING; any
            // other code reaches no listener.
            if (status == DOWNLOAD_START) l.onAppDownloadBegin(info);
            else if (status == DOWNLOAD_PROGRESS && app.getStatus() == TwinSpaceAppStatus.DOWNLOADING) l.onAppDownloadProgress(info, app.getProgress());
            else if (status == DOWNLOAD_PAUSE) l.onAppDownloadPaused(info, app.getProgress());
            else if (status == DOWNLOAD_COMPLETE) l.onAppDownloadSuccess(info);
        }
    }

    /** A download the server refused (an HTTP error) has failed for good: state 5. */
    @Override
    public void onAppDownloadError(List<TwinSpaceApp> apps, TwinSpaceApp app) {
        VMBridge.InstallAppInfo info = info(app, null);
        // Other errors keep the mapped state, so listeners tell a lasting failure by state 5, and
        // they get the error object in both cases.
        if (app.getError() instanceof TwinSpaceManager.HttpException) info.vmInstallState = VMBridge.InstallAppInfo.STATE_FAILED;
        for (VMBridge.VmAppDownloadListener l : downloadListeners) l.onAppDownloadError(info, app.getError());
    }

    /**
     * The callbacks from here on are required by the two interfaces but are not passed on.
     */
    @Override
    public void onSupportVm(boolean isSupport) {
    }

    @Override
    public void onReceiveInstallAppByMarker(Activity activity, TwinSpaceApp app) {
    }

    @Override
    public void onReceiveInstallAppByDownload(Activity activity, TwinSpaceApp app) {
    }

    @Override
    public void onReceiveInstallApp(TwinSpaceApp app) {
    }

    @Override
    public void onAppOpenPage(TwinSpaceApp app) {
    }

    @Override
    public void onAppClosePage(TwinSpaceApp app) {
    }

    @Override
    public void onPowerOnStart() {
    }

    @Override
    public void onPowerOnError() {
    }

    @Override
    public void onPowerOff() {
    }
}
