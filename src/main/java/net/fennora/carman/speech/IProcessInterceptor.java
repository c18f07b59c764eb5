package net.fennora.carman.speech;

import net.fennora.carman.speech.txz.TxzShowingObject;

/**
 * The context of one voice result: where it was heard, what was recognised, and the way to answer.
 */
public interface IProcessInterceptor {
    /** True for a result in the voice dialog, false for a wake word heard outside it. */
    boolean isInDialog();

    /** Speaks the text; closes the dialog after it when close is true; then runs afterTts (may be null). */
    void callBackInterceptor(String ttsText, boolean close, Runnable afterTts);

    /** The recognised result, or null for a wake word. */
    TxzShowingObject getObject();
}
