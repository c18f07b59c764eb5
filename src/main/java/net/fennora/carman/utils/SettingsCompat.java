/*
 * Checks and requests this app's permission to draw over other apps, and reads whether the app is
 * exempt from battery optimisation, all through the given context.
 */
package net.fennora.carman.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The overlay and battery-optimisation settings of this app.
 */
public class SettingsCompat {
    private static final String TAG = "SettingsCompat";

    public static boolean hasSystemAlertWindowPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** Opens the overlay settings page of this app; false when no such page can be opened. */
    public static boolean requestOverLay(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-activity context, such as the application, start the settings page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first turns a device with no such settings screen into a false
        // result instead of a failing startActivity.
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // Any other failure to start the page is logged and also reported as false.
            L.e(TAG, e);
            return false;
        }
    }

    public static boolean hasIgnoreBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // True only when the system exempts this package; a missing PowerManager counts as not
        // exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
