/*
 * Sends the on/off state of one setting under P2C_NET_LINK_SERVICE.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EC setting "net-link service" switched on or off.
 */
public class ECP_P2C_NET_LINK_SERVICE extends P2CCommand {
    private final boolean mEnable;

    public ECP_P2C_NET_LINK_SERVICE(Context context, boolean enable) {
        super(context);
        mEnable = enable;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_NET_LINK_SERVICE;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // Yields {"enable":true} when switched on and {"enable":false} when off.
        return new JSONObject().put("enable", mEnable);
    }
}
