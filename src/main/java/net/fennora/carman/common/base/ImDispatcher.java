package net.fennora.carman.common.base;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.utils.L;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM dispatcher: whether the talkie is available, and who hears of it (on the main thread). A
 * listener registered twice is kept once.
 */
public class ImDispatcher {
    private static final String TAG = "ImDispatcher";
    private static final ImDispatcher INSTANCE = new ImDispatcher();
    private final CopyOnWriteArrayList<TalkieEnableListener> talkieListeners = new CopyOnWriteArrayList<>();
    private volatile boolean talkieEnabled;

    public static ImDispatcher get() {
        return INSTANCE;
    }

    public boolean isTalkieEnabled() {
        return talkieEnabled;
    }

    /** The IM client reports whether its talkie service is up; each report reaches the listeners. */
    public void setTalkieEnabled(boolean enabled) {
        talkieEnabled = enabled;
        L.d(TAG, "talkie enabled " + enabled);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            for (TalkieEnableListener l : talkieListeners) l.onTalkieEnabled(enabled);
        });
    }

    public void registerTalkieEnabledListener(TalkieEnableListener listener) {
        talkieListeners.addIfAbsent(listener);
    }

    public void unregisterTalkieEnableListener(TalkieEnableListener listener) {
        talkieListeners.remove(listener);
    }
}
