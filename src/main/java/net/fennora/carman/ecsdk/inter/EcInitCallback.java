package net.fennora.carman.ecsdk.inter;

/**
 * Reports the outcome of EcManager.init(EcInitCallback).
 */
public interface EcInitCallback {
    void onInitResult(boolean success);
}
