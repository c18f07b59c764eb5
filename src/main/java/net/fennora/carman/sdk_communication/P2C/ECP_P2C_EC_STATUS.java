/*
 * Sends one status number under P2C_EC_STATUS.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's link status (1 connected, 3 virtual screen projecting, 4 mirror projecting).
 */
public class ECP_P2C_EC_STATUS extends P2CCommand {
    private final int mStatus;

    public ECP_P2C_EC_STATUS(Context context, int status) {
        super(context);
        mStatus = status;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_EC_STATUS;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // The status is not checked against the documented values, e.g. mirror projecting gives
        // {"status":4}.
        return new JSONObject().put("status", mStatus);
    }
}
