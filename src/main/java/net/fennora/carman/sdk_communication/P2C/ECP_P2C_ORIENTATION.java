/*
 * Sends the shown app's orientation code under P2C_ORIENTATION.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orientation of the app the car shows: 100 landscape, 200 portrait.
 */
public class ECP_P2C_ORIENTATION extends P2CCommand {
    private final int mOrientation;

    public ECP_P2C_ORIENTATION(Context context, int orientation) {
        super(context);
        mOrientation = orientation;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_ORIENTATION;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // The code is sent unchecked, so a value other than 100 or 200 reaches the car as is, e.g.
        // {"orientation":200} for portrait.
        return new JSONObject().put("orientation", mOrientation);
    }
}
