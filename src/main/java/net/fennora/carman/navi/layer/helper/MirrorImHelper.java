package net.fennora.carman.navi.layer.helper;

import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.navi.layer.MirrorBaseDriver;

import java.lang.ref.WeakReference;

/**
 * Passes the talkie's room events to the car map page on top, when that page hears them.
 */
public class MirrorImHelper implements ImDispatcher.ImListener {
    private WeakReference<MirrorBaseDriver> current = new WeakReference<>(null);

    public MirrorImHelper() {
        ImDispatcher.get().addImListener(this);
    }

    public void setCurrentDriver(MirrorBaseDriver driver) {
        current = new WeakReference<>(driver);
    }

    public MirrorBaseDriver getCurrentDriver() {
        return current.get();
    }

    @Override
    public void onImEvent(String roomId, String what) {
        MirrorBaseDriver driver = current.get();
        if (driver instanceof ImDispatcher.ImListener) ((ImDispatcher.ImListener) driver).onImEvent(roomId, what);
    }

    public void release() {
        ImDispatcher.get().removeImListener(this);
        current = new WeakReference<>(null);
    }
}
