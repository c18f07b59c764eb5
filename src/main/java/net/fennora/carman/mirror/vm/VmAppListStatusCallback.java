package net.fennora.carman.mirror.vm;

import net.fennora.carman.bridge.VMBridge;

import java.util.List;

/**
 * The twin space's app list for the home (main thread); override what is needed. Each call hands
 * over the whole list.
 */
public class VmAppListStatusCallback {
    /** installStatus: 0 start, 1 complete, 2 failure; item.vmInstallState is 5 after a failure. */
    public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appList, VMBridge.InstallAppInfo item, int installStatus) {
    }

    /** The app list changed (apps added to or removed from the phone). */
    public void onReceiveChannel(List<VMBridge.InstallAppInfo> appList) {
    }

    /** installStatus as for an install. */
    public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> vmList, VMBridge.InstallAppInfo app, int installStatus) {
    }

    /** The twin space was powered on with this list. */
    public void onVmListInited(List<VMBridge.InstallAppInfo> appList) {
    }
}
