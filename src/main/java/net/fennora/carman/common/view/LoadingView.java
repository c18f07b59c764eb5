/*
 * A frame that stacks a centered spinner and a centered hint text and shows exactly one of them by
 * Type: LOADING shows the spinner, LOADING_NULL the hint. It starts in LOADING; the hint's text
 * and color are set separately through setLoadingNullHintMessage and onThemeChanged.
 */
package net.fennora.carman.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.fennora.carman.common.R;
import net.fennora.carman.theme.Theme;

/**
 * The state of a list that is not shown: a spinner while loading, or a hint when there is
 * nothing to show.
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar progress;
    private final TextView hint;

    public enum Type {
        LOADING,
        LOADING_NULL
    }

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        hint = new TextView(context);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starting in LOADING shows the spinner for a list that has not arrived yet, with the hint
        // hidden.
        show(Type.LOADING);
    }

    /** The text shown for LOADING_NULL. */
    public void setLoadingNullHintMessage(int resId) {
        hint.setText(resId);
    }

    public void show(Type type) {
        // Each call sets both views, so a switch never leaves both shown or both hidden.
        progress.setVisibility(type == Type.LOADING ? VISIBLE : GONE);
        hint.setVisibility(type == Type.LOADING_NULL ? VISIBLE : GONE);
    }

    public void onThemeChanged(Theme theme) {
        hint.setTextColor(theme.color(R.color.C_Text_Scend));
    }
}
