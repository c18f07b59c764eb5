/*
 * Keeps at most one progress dialog up; show closes any earlier one first.
 */
package net.fennora.carman.common.base.mirror;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * One loading indicator at a time (main thread).
 */
public class MirrorLoadingUtils {
    /**
     * The dialog now shown, or null; it is touched only on the main thread.
     */
    private static Dialog sDialog;

    public static void show(Context context) {
        dismiss();
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
        sDialog = dialog;
    }

    public static void dismiss() {
        if (sDialog != null) sDialog.dismiss();
        sDialog = null;
    }
}
