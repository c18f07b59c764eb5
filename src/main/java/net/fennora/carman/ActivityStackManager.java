package net.fennora.carman;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's activities (registered by MainApplication) so the library can reach the top
 * one.
 */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStackManager INSTANCE = new ActivityStackManager();
    private final List<Activity> mStack = new ArrayList<>();
    private volatile int mOpenedPage = -1;
    private volatile String mOpenedPackageName;

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    /** The most recently created activity that is still alive, or null. */
    public synchronized Activity getTopActivity() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    /** The car page of what was last opened for the car; -1 after an open gave up. */
    public void setOpenedPage(int page) {
        mOpenedPage = page;
    }

    public int getOpenedPage() {
        return mOpenedPage;
    }

    /** The package of the app last opened for the car. */
    public void setOpenedPackageName(String packageName) {
        mOpenedPackageName = packageName;
    }

    public String getOpenedPackageName() {
        return mOpenedPackageName;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mStack.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        mStack.remove(activity);
        mStack.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        mStack.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
