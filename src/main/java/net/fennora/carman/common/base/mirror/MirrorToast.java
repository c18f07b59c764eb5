package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.carman.theme.Theme;

/**
 * A toast on the car screen, shown in a ToastContainer. onCreate builds its view
 * (setContentView); then the text and theme are set and show puts it up.
 */
public abstract class MirrorToast {
    private final ToastContainer container;
    private View contentView;

    public MirrorToast(ToastContainer container) {
        this.container = container;
    }

    public void onCreate() {
    }

    public abstract void setText(int resId);

    public abstract void setText(String text);

    public abstract void setTheme(Theme theme);

    public Context getContext() {
        return container.getContext();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public void setContentView(int layoutResId, FrameLayout.LayoutParams params) {
        contentView = LayoutInflater.from(getContext()).inflate(layoutResId, container, false);
        contentView.setLayoutParams(params);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public View getContentView() {
        return contentView;
    }

    public void show(long durationMs) {
        container.show(this, durationMs);
    }
}
