package net.fennora.carman.speech.tts;

/**
 * Voice frames of IM (talkie) messages.
 */
public class IMVoiceFrameCache {
    /** One frame of PCM audio. */
    public static class VoiceFrame {
        public final byte[] data;
        public final int channels;

        public VoiceFrame(byte[] data, int channels) {
            this.data = data;
            this.channels = channels;
        }
    }
}
