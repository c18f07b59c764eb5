/*
 * Pairs a picker voice with the engine's TTS model; while the model is null,
 * TTSPresenter.setTTSRole reports failure.
 */
package net.fennora.carman.speech.model;

import net.fennora.carman.speech.txz.tmp.ITmpTTSModel;

/**
 * A voice of the engine's model list.
 */
public class TxzVoiceResourceEntity extends VoiceResourceEntity {
    private ITmpTTSModel ttsModel;

    public ITmpTTSModel getTtsModel() {
        return ttsModel;
    }

    public void setTtsModel(ITmpTTSModel ttsModel) {
        this.ttsModel = ttsModel;
    }
}
