package net.fennora.carman.common.base.mirror;

/**
 * Told whether a status bar (home or layer) is shown.
 */
public interface StatusBarDisplayCallback {
    void onStatusBarDisplay(boolean show);
}
