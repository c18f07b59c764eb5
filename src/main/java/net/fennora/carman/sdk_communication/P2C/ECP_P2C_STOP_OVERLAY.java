/*
 * Phone-to-car command carrying a bitmask of overlays to stop, serialised as {"mask":n} each time
 * it is sent.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stop the car's overlays in the mask.
 */
public class ECP_P2C_STOP_OVERLAY extends P2CCommand {
    /**
     * Sent unchanged; a mask of 1 stops the safe-drive overlay.
     */
    private final int mMask;

    public ECP_P2C_STOP_OVERLAY(Context context, int mask) {
        super(context);
        mMask = mask;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_STOP_OVERLAY;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("mask", mMask);
    }
}
