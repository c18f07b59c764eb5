package net.fennora.carman.ec.twinspace;

/**
 * Uninstall of the twin space, on the main thread.
 */
public interface TwinSpaceUninstallCallback {
    void onUninstallStart();

    void onUninstallComplete();
}
