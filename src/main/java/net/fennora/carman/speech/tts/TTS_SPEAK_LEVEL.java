package net.fennora.carman.speech.tts;

/**
 * The priority of a TTS entry: a higher level is played first.
 */
public enum TTS_SPEAK_LEVEL {
    LOW, NORMAL, HIGH
}
