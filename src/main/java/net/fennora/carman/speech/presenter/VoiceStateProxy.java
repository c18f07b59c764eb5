package net.fennora.carman.speech.presenter;

import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.engine.TxzEngine;

/**
 * The voice assistant's state for the rest of the app.
 */
public class VoiceStateProxy {
    private static final VoiceStateProxy INSTANCE = new VoiceStateProxy();

    public static VoiceStateProxy get() {
        return INSTANCE;
    }

    /** Closes the voice dialog, if one is open (main thread). */
    public void destroyVoice() {
        TxzEngine engine = EngineManager.getEngine();
        if (engine != null) engine.closeDialog();
    }
}
