/*
 * Keeps the running Application in a static field, set in onCreate, for static callers, and
 * registers ActivityStackManager to hear every activity's lifecycle.
 */
package net.fennora.carman.common.base;

import android.app.Application;

import net.fennora.carman.ActivityStackManager;

/**
 * The application; keeps its instance for the library's static calls.
 */
public class MainApplication extends Application {
    private static MainApplication sInstance;

    /**
     * Null until onCreate has run, which ImDispatcher's constructor checks before reading sign-in
     * state.
     */
    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(ActivityStackManager.getInstance());
    }
}
