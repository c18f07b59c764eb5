package net.fennora.carman.ec.twinspace;

import java.util.List;

/**
 * Power state of the twin space, on the main thread.
 */
public interface TwinSpaceRunStatusCallback {
    void onPowerOnStart();

    void onPowerOnComplete(List<TwinSpaceApp> list);

    void onPowerOnError();

    void onPowerOff();
}
