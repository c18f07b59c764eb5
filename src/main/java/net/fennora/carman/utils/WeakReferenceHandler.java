package net.fennora.carman.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-looper Handler that holds its owner weakly, so queued messages do not keep it alive.
 */
public class WeakReferenceHandler<T> extends Handler {
    protected WeakReference<T> mWeakReferenceInstance;

    public WeakReferenceHandler(T instance) {
        super(Looper.getMainLooper());
        mWeakReferenceInstance = new WeakReference<>(instance);
    }
}
