package net.fennora.carman.speech.presenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The voice dialog: alive while the engine's dialog is open (main thread).
 */
public class VoicePresenter {
    private static final VoicePresenter INSTANCE = new VoicePresenter();
    private boolean alive;
    private final List<Runnable> onDestroy = new ArrayList<>();

    public static VoicePresenter getPresenter() {
        return INSTANCE;
    }

    public boolean isAlive() {
        return alive;
    }

    /** Runs the action when the dialog closes. */
    public void addOnDestroy(Runnable runnable) {
        onDestroy.add(runnable);
    }

    /** The dialog opened. */
    public void onCreate() {
        alive = true;
    }

    /** The dialog closed: the actions waiting for it run. */
    public void onDestroy() {
        alive = false;
        List<Runnable> actions = new ArrayList<>(onDestroy);
        onDestroy.clear();
        for (Runnable action : actions) action.run();
    }
}
