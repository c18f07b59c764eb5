package net.fennora.carman.ec.protocol;

/**
 * Custom data sent by the head unit.
 */
public interface CustomProtocolCallback {
    void onReceiveCustomProtocol(int cmdType, byte[] data);
}
