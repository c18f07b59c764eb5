package net.fennora.carman.theme;

import android.content.res.Configuration;

import net.fennora.carman.utils.L;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current day/night theme of the phone and car UI and of the maps. The phone's night mode
 * switches it (EcManager.onConfigurationChanged); every listener hears of a switch, on the caller's
 * (main) thread. A listener added twice is kept once.
 */
public class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();
    private final CopyOnWriteArrayList<OnThemeChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnThemeChangedListener> mapListeners = new CopyOnWriteArrayList<>();
    private volatile Theme theme = Theme.DAY;

    public static ThemeManager get() {
        return INSTANCE;
    }

    public Theme getPhoneTheme() {
        return theme;
    }

    public Theme getMapTheme() {
        return theme;
    }

    public void addThemeChangeListener(OnThemeChangedListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeThemeChangeListener(OnThemeChangedListener listener) {
        listeners.remove(listener);
    }

    public void addMapThemeChangeListener(OnThemeChangedListener listener) {
        mapListeners.addIfAbsent(listener);
    }

    public void removeMapThemeChangeListener(OnThemeChangedListener listener) {
        mapListeners.remove(listener);
    }

    /** Follows the phone's night mode. */
    public void onConfigurationChanged(Configuration config) {
        boolean night = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        setTheme(night ? Theme.NIGHT : Theme.DAY);
    }

    public void setTheme(Theme newTheme) {
        if (newTheme == theme) return;
        L.d("ThemeManager", "theme " + newTheme);
        theme = newTheme;
        for (OnThemeChangedListener l : listeners) l.onThemeChanged(newTheme);
        for (OnThemeChangedListener l : mapListeners) l.onThemeChanged(newTheme);
    }
}
