package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's answer to pairing: agreed, or refused (the head unit then closes the link).
 */
public class ECP_P2C_AUTH_RESULT extends P2CCommand {
    private final boolean mAgree;

    public ECP_P2C_AUTH_RESULT(Context context, boolean agree) {
        super(context);
        mAgree = agree;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_AUTH_RESULT;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("agree", mAgree);
    }
}
