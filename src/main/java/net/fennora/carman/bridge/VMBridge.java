package net.fennora.carman.bridge;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;

import java.util.concurrent.CopyOnWriteArrayList;

import vmengine.VmEngine;

/**
 * The library's bridge to the twin space ("平行世界"), the VM that runs phone apps for the car.
 */
public class VMBridge {
    private static final VMBridge IMPL = new VMBridge();
    private final CopyOnWriteArrayList<VmSwitchStatusCallback> switchCallbacks = new CopyOnWriteArrayList<>();

    /** Told (main thread) when the twin space was installed or removed, so supportVM() may differ. */
    public interface VmSwitchStatusCallback {
        void onVmSwitchStatusChanged();
    }

    /** Download progress of an app into the twin space (main thread). */
    public interface VmAppDownloadListener {
        void onAppDownloadBegin(InstallAppInfo item);

        /** A SocketException or UnknownHostException means the network failed. */
        void onAppDownloadError(InstallAppInfo item, Throwable throwable);

        void onAppDownloadPaused(InstallAppInfo item, int progress);

        /** progress in percent */
        void onAppDownloadProgress(InstallAppInfo item, int progress);

        void onAppDownloadSuccess(InstallAppInfo item);
    }

    /** An app of the twin space and where its install stands. */
    public static class InstallAppInfo {
        /** vmInstallState values */
        public static final int STATE_NOT_INSTALLED = 0;
        public static final int STATE_INSTALLED = 1;
        public static final int STATE_INSTALLING = 2;
        public static final int STATE_DOWNLOADING = 3;
        public static final int STATE_PAUSED = 4;
        /** the install failed, or the server refused the download */
        public static final int STATE_FAILED = 5;
        /** installed; the phone has a newer version */
        public static final int STATE_HAS_UPDATE = 6;
        public static final int STATE_UNINSTALLING = 7;

        public String packageName;
        public String appName;
        public int vmInstallState;

        @Override
        public String toString() {
            return "InstallAppInfo{" + packageName + ", " + appName + ", state=" + vmInstallState + '}';
        }
    }

    public static VMBridge getImpl() {
        return IMPL;
    }

    /** True while a twin space is installed. */
    public boolean supportVM() {
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        return manager != null && manager.isRomInstall();
    }

    /** The twin space can be used on the phone alone: the VM engine runs on this phone. */
    public boolean isAllowUseVmPhoneOnly() {
        return VmEngine.get(MainApplication.getInstance()).isSupported();
    }

    /** A callback registered twice is kept once. */
    public void registerVmSwitchStatusCallback(VmSwitchStatusCallback cb) {
        switchCallbacks.addIfAbsent(cb);
    }

    public void unregisterVmSwitchStatusCallback(VmSwitchStatusCallback cb) {
        switchCallbacks.remove(cb);
    }

    /** The twin space was installed or removed (main thread). */
    public void notifyVmSwitch() {
        for (VmSwitchStatusCallback cb : switchCallbacks) cb.onVmSwitchStatusChanged();
    }
}
