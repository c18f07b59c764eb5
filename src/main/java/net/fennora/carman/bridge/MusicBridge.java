package net.fennora.carman.bridge;

import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.music.MusicControlManager;
import net.fennora.carman.utils.L;

/**
 * The library's bridge to the music module: the EC facade's music control manager.
 */
public class MusicBridge {
    private static final MusicBridge IMPL = new MusicBridge();

    public static MusicBridge getImpl() {
        return IMPL;
    }

    /** The Bluetooth audio link went up or down; main thread. */
    public void onBluetoothStateChanged(boolean connected) {
        MusicControlManager manager = EcManager.getMusicControlManager();
        if (manager == null) {
            L.d("MusicBridge", "onBluetoothStateChanged " + connected + ": no music control");
            return;
        }
        manager.onBluetoothStateChanged(connected);
    }
}
