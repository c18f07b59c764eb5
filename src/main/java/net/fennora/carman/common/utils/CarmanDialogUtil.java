/*
 * Keeps at most one non-cancelable progress dialog in a static field: show dismisses the previous
 * one, then opens a new one over the top activity, or opens nothing when no running activity is
 * there.
 */
package net.fennora.carman.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import net.fennora.carman.ActivityStackManager;

/**
 * The one waiting dialog of the app, over the top activity. Main thread.
 */
public class CarmanDialogUtil {
    private static ProgressDialog dialog;

    public static void show(String message) {
        dismiss();
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (activity == null || activity.isFinishing()) return;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = null;
    }
}
