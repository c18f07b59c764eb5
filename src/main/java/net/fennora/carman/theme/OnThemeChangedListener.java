package net.fennora.carman.theme;

/**
 * Hears of a day/night theme switch.
 */
public interface OnThemeChangedListener {
    void onThemeChanged(Theme theme);

    /** Told by its holder that the car link went up or down. */
    default void onPxcConnectChanged() {
    }
}
