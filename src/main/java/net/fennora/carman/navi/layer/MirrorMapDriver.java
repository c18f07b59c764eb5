package net.fennora.carman.navi.layer;

import java.lang.ref.WeakReference;

/**
 * A page of the car map layer: it knows its stack and its host.
 */
public abstract class MirrorMapDriver extends MirrorBaseDriver {
    MirrorMapDriverManager manager;
    WeakReference<MirrorMapDriverHost> hostRef;

    /** True when back was handled here. */
    public boolean onBackPressed() {
        return false;
    }

    public MirrorMapDriverManager getManager() {
        return manager;
    }

    public MirrorMapDriverHost getHost() {
        return hostRef == null ? null : hostRef.get();
    }

    /** Takes this page (the top) off the stack. */
    public void finish() {
        if (manager != null && manager.getTop() == this) manager.popDriver();
    }
}
