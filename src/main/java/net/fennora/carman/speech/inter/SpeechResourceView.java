package net.fennora.carman.speech.inter;

import android.content.Context;

import net.fennora.carman.speech.model.VoiceResourceEntity;

import java.util.List;

/**
 * The voice role picker screen.
 */
public interface SpeechResourceView {
    Context getContext();

    /** The voice in use. */
    void onLoadTittle(VoiceResourceEntity current);

    void onResourceLoaded(List<VoiceResourceEntity> resources);
}
