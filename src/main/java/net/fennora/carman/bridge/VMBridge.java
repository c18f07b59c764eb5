package net.fennora.carman.bridge;

import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;

/**
 * The library's bridge to the twin space ("平行世界"), the VM that runs phone apps for the car.
 */
public class VMBridge {
    private static final VMBridge IMPL = new VMBridge();

    public static VMBridge getImpl() {
        return IMPL;
    }

    /** True while a twin space is installed. */
    public boolean supportVM() {
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        return manager != null && manager.isRomInstall();
    }
}
