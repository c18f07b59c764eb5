package net.fennora.carman.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.permission.CheckingPermission;
import net.fennora.carman.permission.CheckingPermissionEntityUtils;

/**
 * Permission checks against the application context, and permission requests by type on the
 * given or the top activity.
 */
public class PermissionCheck {
    private static final String TAG = "PermissionCheck";
    public static final int TYPE_LOCATION = 6;
    public static final int TYPE_BLUETOOTH = 11;
    public static final int TYPE_FLOAT_WINDOW = 17;
    public static final int TYPE_CAST_SCREEN = 20;

    /** The outcome of a request: true when the permission is held afterwards. */
    public interface OnCheckResultListener {
        void onResult(boolean granted);
    }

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

    /** The runtime permissions of a type; empty when the type needs none. */
    public static String[] getRequestPermissions(int type) {
        switch (type) {
            case TYPE_LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case TYPE_BLUETOOTH:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                }
                return new String[0];
            default:
                return new String[0];
        }
    }

    public static void startCheckPermission(int type) {
        startCheckPermission(type, null);
    }

    /** Asks for the permissions of the type on the top activity. */
    public static void startCheckPermission(int type, OnCheckResultListener listener) {
        checkFennoRaPermissions(CheckingPermissionEntityUtils.getCheckingPermissionFromType(MainApplication.getInstance(), type), listener);
    }

    /**
     * Held already: true. Otherwise the user is asked on the entity's activity (or the top one)
     * and the listener gets the state afterwards; false when no activity can ask. The listener is
     * called on the main thread.
     */
    public static void checkFennoRaPermissions(CheckingPermission permission, OnCheckResultListener listener) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            OnCheckResultListener done = granted -> {
                L.d(TAG, "type " + (permission == null ? -1 : permission.getType()) + " granted " + granted);
                if (listener != null) listener.onResult(granted);
            };
            if (permission == null) {
                done.onResult(false);
            } else if (permission.isGranted()) {
                done.onResult(true);
            } else {
                FragmentActivity host = permission.getHost();
                if (host == null) {
                    done.onResult(false);
                } else {
                    permission.request(host, done);
                }
            }
        });
    }
}
