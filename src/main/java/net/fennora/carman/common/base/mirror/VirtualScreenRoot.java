/*
 * Shows a VirtualScreenRootView on a given display through a Presentation, and tears down both
 * when destroyed.
 */
package net.fennora.carman.common.base.mirror;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.View;

/**
 * The window of one virtual display: a Presentation showing a VirtualScreenRootView.
 */
public class VirtualScreenRoot {
    private final Presentation presentation;
    private final VirtualScreenRootView contentView;

    public VirtualScreenRoot(Context context, Display display) {
        contentView = new VirtualScreenRootView(context);
        presentation = new Presentation(context, display);
        // Back and outside touches cannot close the car screen's window.
        presentation.setCancelable(false);
        presentation.setContentView(contentView);
    }

    public void show() {
        presentation.show();
    }

    public View getContentView() {
        return contentView;
    }

    public void onDestroy() {
        // The root view unregisters its listeners and releases its layer stack before the window
        // goes.
        contentView.onDestroy();
        presentation.dismiss();
    }

    @Override
    public String toString() {
        return "VirtualScreenRoot{display=" + presentation.getDisplay().getDisplayId() + '}';
    }
}
