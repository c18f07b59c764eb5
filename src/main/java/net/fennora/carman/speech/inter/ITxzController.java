package net.fennora.carman.speech.inter;

import net.fennora.carman.speech.IProcessInterceptor;

/**
 * Something that takes the voice engine's wake words; register it with
 * EngineManager.getInstance().addController.
 */
public interface ITxzController {
    String[] getBizTypes();

    String getStatFriendlyName();

    /** A wake word was heard; true when it was consumed here. */
    boolean mvwSuccess(String text, IProcessInterceptor interceptor);
}
