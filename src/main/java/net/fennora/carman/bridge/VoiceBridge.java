package net.fennora.carman.bridge;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.engine.TxzEngine;
import net.fennora.carman.speech.presenter.VoiceStateProxy;
import net.fennora.carman.utils.L;

/**
 * The library's way to the voice assistant.
 */
public class VoiceBridge {
    private static final String TAG = "VoiceBridge";
    private static final VoiceBridge IMPL = new VoiceBridge();

    public static VoiceBridge getImpl() {
        return IMPL;
    }

    /** Closes the voice dialog. */
    public void dismissSpeechDialog() {
        L.d(TAG, "dismissSpeechDialog");
        VoiceStateProxy.get().destroyVoice();
    }

    /** The Bluetooth link (the car's microphone and speaker) came back or dropped. */
    public void onBlueToothReConnect(boolean connected) {
        L.d(TAG, "onBlueToothReConnect " + connected);
    }

    /** Speaks the string with the voice engine (only logged while it is not running). */
    public void ttsDirection(int resId) {
        String text = MainApplication.getInstance().getString(resId);
        TxzEngine engine = EngineManager.getEngine();
        L.d(TAG, "tts: " + text);
        if (engine != null) engine.ttsManager().speak(text, null);
    }
}
