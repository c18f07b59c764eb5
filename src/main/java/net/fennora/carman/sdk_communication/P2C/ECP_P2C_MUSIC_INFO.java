/*
 * Packs the track fields of a MusicInfo and a playing flag into one JSON object under
 * P2C_MUSIC_INFO.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.ec.music.MusicInfo;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's current track and whether it plays, for the car's now-playing display.
 */
public class ECP_P2C_MUSIC_INFO extends P2CCommand {
    private final MusicInfo mInfo;
    private final boolean mPlaying;

    /**
     * The info must not be null: toJson reads it without a check.
     */
    public ECP_P2C_MUSIC_INFO(Context context, MusicInfo info, boolean playing) {
        super(context);
        mInfo = info;
        mPlaying = playing;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_MUSIC_INFO;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Each getter's value is put as returned. A null string field drops its key, since
        // org.json's put removes the name on null.
        return new JSONObject().put("sources", mInfo.getSources()).put("title", mInfo.getTitle())
                .put("singer", mInfo.getSinger()).put("duration", mInfo.getDuration()).put("playing", mPlaying);
    }
}
