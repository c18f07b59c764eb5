package net.fennora.carman.common.base.mirror;

import net.fennora.carman.CBThreadPoolExecutor;

/**
 * The launcher shown on the car's screen.
 */
public class MirrorBasePresentation {
    /** Closes the layers open on the car's launcher, so it is back on its home page. */
    public static void resetLaunchLayerPage() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            LayerManagerImpl car = LayerManager.get().getCarImpl();
            if (car != null) car.popAll();
        });
    }
}
