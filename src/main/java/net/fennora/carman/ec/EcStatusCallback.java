package net.fennora.carman.ec;

/**
 * Link status: 1 connected, 2 disconnected, 3 virtual screen projecting, 4 mirror projecting.
 */
public interface EcStatusCallback {
    void onStatusChanged(int status);
}
