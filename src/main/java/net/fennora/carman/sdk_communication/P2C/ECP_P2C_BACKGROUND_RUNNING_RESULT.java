/*
 * One boolean reply to the head unit, sent under P2C_BACKGROUND_RUNNING_RESULT as a JSON object.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer to the head unit's request for background running: whether the user was prompted.
 */
public class ECP_P2C_BACKGROUND_RUNNING_RESULT extends P2CCommand {
    private final boolean mPrompted;

    public ECP_P2C_BACKGROUND_RUNNING_RESULT(Context context, boolean prompted) {
        super(context);
        mPrompted = prompted;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_BACKGROUND_RUNNING_RESULT;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Yields {"prompted":true} when the user was shown the prompt and {"prompted":false}
        // otherwise.
        return new JSONObject().put("prompted", mPrompted);
    }
}
