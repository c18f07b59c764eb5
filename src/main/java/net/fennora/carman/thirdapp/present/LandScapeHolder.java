/*
 * Decides whether an installed app runs in landscape by resolving its launch intent through
 * PackageManager and reading the orientation its launch activity declares. Every failed step (an
 * empty package, no launch intent, no resolved activity) yields false.
 */
package net.fennora.carman.thirdapp.present;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import net.fennora.carman.common.base.MainApplication;

/**
 * Which apps show in landscape: those whose launch activity asks for a landscape orientation.
 */
public class LandScapeHolder {
    private static final LandScapeHolder INSTANCE = new LandScapeHolder();

    public static LandScapeHolder getInstance() {
        return INSTANCE;
    }

    public boolean isLandscapeApp(String pkg) {
        if (TextUtils.isEmpty(pkg)) return false;
        PackageManager pm = MainApplication.getInstance().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        ResolveInfo ri = launch == null ? null : pm.resolveActivity(launch, 0);
        // For example, a package with no launcher activity gets a null launch intent and ends
        // here.
        if (ri == null || ri.activityInfo == null) return false;
        // Only these four landscape values count; unspecified, portrait, full-sensor and user
        // orientations all return false.
        switch (ri.activityInfo.screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return true;
            default:
                return false;
        }
    }
}
