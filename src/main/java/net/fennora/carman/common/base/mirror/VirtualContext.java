package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Display;

import net.fennora.carman.common.base.MainApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of a virtual display (the car's screen) with the app's theme: its resources and
 * metrics are the car's. One per display, made by the virtual screen and dropped with it.
 */
public class VirtualContext extends ContextThemeWrapper {
    private static final Map<Integer, VirtualContext> CONTEXTS = new ConcurrentHashMap<>();

    private VirtualContext(Context displayContext, int theme) {
        super(displayContext, theme);
    }

    public static VirtualContext create(Display display) {
        return CONTEXTS.computeIfAbsent(display.getDisplayId(), id -> {
            Context app = MainApplication.getInstance();
            return new VirtualContext(app.createDisplayContext(display), app.getApplicationInfo().theme);
        });
    }

    /** The context of this display, or null when there is none. */
    public static VirtualContext getVirtualContext(int displayId) {
        return CONTEXTS.get(displayId);
    }

    public static void releaseVirtualContext(int displayId) {
        CONTEXTS.remove(displayId);
    }
}
