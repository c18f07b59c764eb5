/*
 * Keeps one shared list of card-reset listeners; registering the same listener twice adds it only
 * once.
 */
package net.fennora.carman.utils;

import net.fennora.carman.common.inter.OnCardResetListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The home cards' settings: who hears that the cards were reset.
 */
public class PageSetting {
    private static final PageSetting INSTANCE = new PageSetting();
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates over a
     * snapshot of the list.
     */
    private final List<OnCardResetListener> listeners = new CopyOnWriteArrayList<>();

    public static PageSetting getInstance() {
        return INSTANCE;
    }

    public void addCardResetListener(OnCardResetListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeCardResetListener(OnCardResetListener listener) {
        listeners.remove(listener);
    }
}
