package net.fennora.carman.ec;

/**
 * Called when a reconnect fails, with the failure code.
 */
public interface EcReconnectCallback {
    void onReconnectResult(int result);
}
