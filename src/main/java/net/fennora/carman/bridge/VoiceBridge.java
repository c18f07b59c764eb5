package net.fennora.carman.bridge;

import net.fennora.carman.utils.L;

/**
 * The library's way to the voice assistant.
 */
public class VoiceBridge {
    private static final VoiceBridge IMPL = new VoiceBridge();

    public static VoiceBridge getImpl() {
        return IMPL;
    }

    /** Speaks the string. */
    public void ttsDirection(int resId) {
        L.d("VoiceBridge", "tts " + resId);
    }
}
