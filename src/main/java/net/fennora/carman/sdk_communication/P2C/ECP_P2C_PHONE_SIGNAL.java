/*
 * Sends the signal level with its scale under P2C_PHONE_SIGNAL, leaving the ratio to the car.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's signal level (0..max) for the car's status bar.
 */
public class ECP_P2C_PHONE_SIGNAL extends P2CCommand {
    private final int mLevel;
    private final int mMax;

    public ECP_P2C_PHONE_SIGNAL(Context context, int level, int max) {
        super(context);
        mLevel = level;
        mMax = max;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_PHONE_SIGNAL;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Both numbers go out unchecked and separately, e.g. level 3 of 4 yields
        // {"level":3,"max":4} rather than a percentage.
        return new JSONObject().put("level", mLevel).put("max", mMax);
    }
}
