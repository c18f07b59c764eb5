/*
 * Shows a toast on the car's virtual screen while its root view is present, and otherwise as a
 * phone toast; the work is always posted to the main thread.
 */
package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.theme.ThemeManager;

/**
 * A toast on the car's virtual screen while the car shows it, else a phone toast. Any thread.
 */
public class MToast {
    /**
     * Used only by the car toast; the phone toast uses Toast.LENGTH_SHORT.
     */
    public static final long DURATION_MS = 2000;

    public static void show(int resId) {
        show(MainApplication.getInstance().getString(resId));
    }

    public static void show(String text) {
        show(MainApplication.getInstance(), text);
    }

    public static void show(Context ctx, String text) {
        // The application context is taken before posting, so the queued task holds no reference
        // to the caller's context.
        Context app = ctx.getApplicationContext();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            View root = VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId());
            // Also false when there is no root for the display, which leads to the phone toast.
            if (root instanceof VirtualScreenRootView) {
                MirrorToast toast = new VirtualMapStandardToast(((VirtualScreenRootView) root).getToastContainer());
                // onCreate builds the content view, and it must run before the theme and text are
                // set.
                toast.onCreate();
                toast.setTheme(ThemeManager.get().getPhoneTheme());
                toast.setText(text);
                toast.show(DURATION_MS);
            } else {
                Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
