package net.fennora.carman.bridge;

import net.fennora.carman.speech.presenter.VoiceStateProxy;

/**
 * The library's way to the voice assistant.
 */
public class VoiceBridge {
    private static final VoiceBridge IMPL = new VoiceBridge();

    public static VoiceBridge getImpl() {
        return IMPL;
    }

    /** Closes the voice dialog. */
    public void dismissSpeechDialog() {
        VoiceStateProxy.get().destroyVoice();
    }
}
