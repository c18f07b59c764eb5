package net.fennora.carman.ec.twinspace;

/**
 * The head unit asks to install (download, install, power on) or to uninstall the twin space; on
 * the main thread.
 */
public interface TwinSpaceCarEventCallback {
    void onReceiveDownloadInstallTwinSpace();

    void onReceiveUninstallTwinSpace();
}
