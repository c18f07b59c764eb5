/*
 * Picks the activity that opens a third-party app for the car. It uses the given context when that
 * is a BaseActivity, otherwise the top of the activity stack; with neither, it only logs an error.
 */
package net.fennora.carman.mirror;

import android.app.Activity;
import android.content.Context;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.L;

/**
 * Opens a third-party app for the car: through the phone page (the context's, else the top one).
 */
public class MirrorAppCard {
    private static final String TAG = "MirrorAppCard";

    public static void openApp(Context ctx, AppInfo app) {
        Activity activity = ctx instanceof BaseActivity ? (Activity) ctx : ActivityStackManager.getInstance().getTopActivity();
        // Also covers a null top activity, because instanceof is false for null.
        if (!(activity instanceof BaseActivity)) {
            L.e(TAG, "no phone page to open " + app.getPackage_name());
            return;
        }
        AppCommonUtils.openApp((BaseActivity) activity, app.getPackage_name());
    }
}
