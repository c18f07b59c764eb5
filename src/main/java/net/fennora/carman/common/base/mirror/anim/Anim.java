package net.fennora.carman.common.base.mirror.anim;

import android.view.View;

/**
 * An enter or exit animation of a car-screen page: plays on the view, then runs onEnd once.
 */
public interface Anim {
    void start(View view, Runnable onEnd);
}
