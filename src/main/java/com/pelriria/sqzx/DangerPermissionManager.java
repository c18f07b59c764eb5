/*
 * Asks the user only for the dangerous permissions an activity lacks and reports the outcome to a
 * callback. requestPermission stores the callback under a fresh request code before asking; the
 * activity must forward its onRequestPermissionsResult here, where the callback is looked up,
 * removed and called once.
 */
package com.pelriria.sqzx;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests dangerous permissions. Only the missing ones are asked for; when none is missing the
 * callback runs at once. One callback is kept per request code.
 */
public class DangerPermissionManager {
    private static final int BASE_REQUEST_CODE = 0x4D00;
    private final SparseArray<OnRequestDangerPermissionCallback> mCallbacks = new SparseArray<>();
    private int mNextRequestCode = BASE_REQUEST_CODE;

    public void requestPermission(Activity activity, String[] permissions, OnRequestDangerPermissionCallback cb) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) missing.add(permission);
        }
        if (missing.isEmpty()) {
            // All zeros equal PackageManager.PERMISSION_GRANTED, so each requested permission
            // reports granted.
            int[] grants = new int[permissions.length];
            if (cb != null) cb.onResult(permissions, grants);
            return;
        }
        // Each request takes the next code, from 0x4D00 upward by one, so overlapping requests
        // reach their own callbacks.
        int requestCode = mNextRequestCode++;
        mCallbacks.put(requestCode, cb);
        // Only the missing permissions are asked for, so the callback later receives that subset,
        // not the full array.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        OnRequestDangerPermissionCallback cb = mCallbacks.get(requestCode);
        // Unknown codes end here, and so do requests made with a null callback, since that null
        // was stored.
        if (cb == null) return;
        mCallbacks.remove(requestCode);
        cb.onResult(permissions, grantResults);
    }

    /** True only when every one of the permissions is granted. */
    public static boolean hasPermission(Context ctx, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
