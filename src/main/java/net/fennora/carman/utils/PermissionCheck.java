package net.fennora.carman.utils;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import net.fennora.carman.common.base.MainApplication;

/**
 * Permission checks against the application context.
 */
public class PermissionCheck {

    /** True only when every permission is granted. */
    public static boolean checkPermissionGrant(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
