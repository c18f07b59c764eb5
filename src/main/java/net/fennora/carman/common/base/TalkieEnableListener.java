package net.fennora.carman.common.base;

/**
 * Hears when the talkie (the IM voice intercom) becomes available or goes.
 */
public interface TalkieEnableListener {
    void onTalkieEnabled(boolean enabled);
}
