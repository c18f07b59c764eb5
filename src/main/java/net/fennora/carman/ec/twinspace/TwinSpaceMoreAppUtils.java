package net.fennora.carman.ec.twinspace;

import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.ec.EcManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The twin space's apps as the home shows them.
 */
public class TwinSpaceMoreAppUtils {

    /**
     * The apps that are in the twin space or on their way in (downloading, paused, installing),
     * in the twin space's list order; empty while it is not running.
     */
    public static List<VMBridge.InstallAppInfo> getVmMainAppList() {
        List<VMBridge.InstallAppInfo> list = new ArrayList<>();
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        if (manager == null) return list;
        for (TwinSpaceApp app : manager.getApps()) {
            VMBridge.InstallAppInfo info = toInstallAppInfo(app);
            if (info.vmInstallState != VMBridge.InstallAppInfo.STATE_NOT_INSTALLED) list.add(info);
        }
        return list;
    }

    public static List<VMBridge.InstallAppInfo> toInstallAppInfos(List<TwinSpaceApp> apps) {
        List<VMBridge.InstallAppInfo> list = new ArrayList<>();
        for (TwinSpaceApp app : apps) list.add(toInstallAppInfo(app));
        return list;
    }

    public static VMBridge.InstallAppInfo toInstallAppInfo(TwinSpaceApp app) {
        VMBridge.InstallAppInfo info = new VMBridge.InstallAppInfo();
        info.packageName = app.getPackageName();
        info.appName = app.getAppName();
        TwinSpaceAppStatus status = app.getStatus();
        info.vmInstallState = status == null ? VMBridge.InstallAppInfo.STATE_NOT_INSTALLED : STATES[status.ordinal()];
        return info;
    }

    /** vmInstallState by TwinSpaceAppStatus ordinal */
    private static final int[] STATES = {VMBridge.InstallAppInfo.STATE_INSTALLED, VMBridge.InstallAppInfo.STATE_HAS_UPDATE,
            VMBridge.InstallAppInfo.STATE_NOT_INSTALLED, VMBridge.InstallAppInfo.STATE_NOT_INSTALLED,
            VMBridge.InstallAppInfo.STATE_DOWNLOADING, VMBridge.InstallAppInfo.STATE_PAUSED,
            VMBridge.InstallAppInfo.STATE_INSTALLING, VMBridge.InstallAppInfo.STATE_UNINSTALLING};
}
