package net.fennora.carman.speech.engine;

/**
 * The outcome of switching the TTS voice, on the main thread.
 */
public interface OnSetRoleResultListener {
    void onSetRoleResult(boolean success);
}
