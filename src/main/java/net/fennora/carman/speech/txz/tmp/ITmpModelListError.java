package net.fennora.carman.speech.txz.tmp;

/**
 * Why the TTS model list could not be had.
 */
public class ITmpModelListError {
    private final String message;

    public ITmpModelListError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ITmpModelListError{" + message + "}";
    }
}
