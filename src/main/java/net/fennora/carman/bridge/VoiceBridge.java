package net.fennora.carman.bridge;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.utils.L;

/**
 * The library's bridge to the voice assistant. The assistant shows no speech dialog yet, so these
 * calls are logged.
 */
public class VoiceBridge {
    private static final String TAG = "VoiceBridge";
    private static final VoiceBridge IMPL = new VoiceBridge();

    public static VoiceBridge getImpl() {
        return IMPL;
    }

    /** Closes the speech dialog, if one shows. */
    public void dismissSpeechDialog() {
        L.d(TAG, "dismissSpeechDialog: no speech dialog");
    }

    /** The Bluetooth link (the car's microphone and speaker) came back or dropped. */
    public void onBlueToothReConnect(boolean connected) {
        L.d(TAG, "onBlueToothReConnect " + connected);
    }

    /** Speaks the string (logged while the assistant has no voice). */
    public void ttsDirection(int resId) {
        L.d(TAG, "tts: " + MainApplication.getInstance().getString(resId));
    }
}
