package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * The car screen's toast layer: one toast at a time, taken away after its duration.
 */
public class ToastContainer extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hide;

    public ToastContainer(Context context) {
        super(context);
    }

    /** Shows the toast in place of the current one (main thread). */
    public void show(MirrorToast toast, long durationMs) {
        hide();
        addView(toast.getContentView());
        handler.postDelayed(hideRunnable, durationMs);
    }

    void hide() {
        handler.removeCallbacks(hideRunnable);
        removeAllViews();
    }
}
