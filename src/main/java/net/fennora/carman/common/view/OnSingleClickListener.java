package net.fennora.carman.common.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a click coming within {@link #INTERVAL_MS} of the last one it let
 * through, so a double tap starts an action once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    public static final long INTERVAL_MS = 500;
    private long mLastClick = -INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClick < INTERVAL_MS) return;
        mLastClick = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
