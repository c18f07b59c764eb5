package net.fennora.carman.ec;

/**
 * What the connected head unit tells about itself. Connect type: 1 USB, 2 hotspot, 3 P2P.
 */
public interface EcDataCallback {
    void onReceiveCarHuid(String huid);

    void onReceiveConnectType(int connectType);

    void onReceiveCarName(String carName);
}
