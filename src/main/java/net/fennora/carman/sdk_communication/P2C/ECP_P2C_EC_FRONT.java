/*
 * Sends P2C_EC_FRONT with a reason string in a JSON object.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bring the phone's screen to the front of the car.
 */
public class ECP_P2C_EC_FRONT extends P2CCommand {
    private final String mReason;

    public ECP_P2C_EC_FRONT(Context context, String reason) {
        super(context);
        mReason = reason;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_EC_FRONT;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // The reason is put as given; org.json's put with a null value removes the key, so a null
        // reason yields {}.
        return new JSONObject().put("reason", mReason);
    }
}
