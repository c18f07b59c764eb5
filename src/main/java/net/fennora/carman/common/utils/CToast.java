/*
 * Shows a short toast with the application context, posted to the main thread so worker threads
 * can call it; the resource overload resolves its text first.
 */
package net.fennora.carman.common.utils;

import android.widget.Toast;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;

/**
 * A short phone toast, from any thread.
 */
public class CToast {
    public static void show(int resId) {
        show(MainApplication.getInstance().getString(resId));
    }

    public static void show(String text) {
        CBThreadPoolExecutor.runOnMainThread(() ->
                Toast.makeText(MainApplication.getInstance(), text, Toast.LENGTH_SHORT).show());
    }
}
