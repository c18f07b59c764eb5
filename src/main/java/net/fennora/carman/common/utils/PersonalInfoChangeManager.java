package net.fennora.carman.common.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Who hears that the user's personal data changed (types 11-13: the app list).
 */
public class PersonalInfoChangeManager {
    private static final PersonalInfoChangeManager INSTANCE = new PersonalInfoChangeManager();
    private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

    public interface RefreshListener {
        /** True when this listener consumed the change. */
        boolean onRefresh(int type);
    }

    public static PersonalInfoChangeManager get() {
        return INSTANCE;
    }

    public void addListener(RefreshListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }
}
