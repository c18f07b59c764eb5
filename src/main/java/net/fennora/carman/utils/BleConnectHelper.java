package net.fennora.carman.utils;

import net.fennora.carman.sdk_communication.PXCService;

/**
 * Connects to a head unit found over BLE: the BLE advertisement hands over the hotspot, and the
 * link then comes up with connect type 2.
 */
public class BleConnectHelper {
    public static final int CONNECT_TYPE_BLE = 2;

    public interface OnConnectResultListener {
        void onConnectResult(boolean success, String message);
    }

    public static void connect(String ble, OnConnectResultListener listener) {
        PXCService.getInstance(null).connect(CONNECT_TYPE_BLE, ble, null, PXCService.DEFAULT_TIMEOUT,
                new PXCService.ConnectListener() {
                    @Override
                    public void onSuccess() {
                        if (listener != null) listener.onConnectResult(true, ble);
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (listener != null) listener.onConnectResult(false, message);
                    }
                });
    }
}
