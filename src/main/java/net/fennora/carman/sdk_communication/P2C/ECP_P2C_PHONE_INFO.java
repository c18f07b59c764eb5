/*
 * Builds the phone's introduction under P2C_PHONE_INFO: device fields plus the connection type it
 * was given.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;
import android.os.Build;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone introduces itself; the head unit answers with its client info.
 */
public class ECP_P2C_PHONE_INFO extends P2CCommand {
    private final int mConnectType;

    public ECP_P2C_PHONE_INFO(Context context, int connectType) {
        super(context);
        mConnectType = connectType;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_PHONE_INFO;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Brand and model come from android.os.Build, and platform is always "Android".
        // connectType is passed through without a check.
        return new JSONObject().put("brand", Build.BRAND).put("model", Build.MODEL)
                .put("platform", "Android").put("connectType", mConnectType);
    }
}
