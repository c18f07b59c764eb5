package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A phone-to-car command. Its payload is built when it is sent, so a command object changed
 * after one send goes out changed the next time.
 */
public abstract class P2CCommand {
    protected final Context mContext;

    public P2CCommand(Context context) {
        mContext = context;
    }

    public abstract int getCmd();

    public byte[] getPayload() throws JSONException {
        JSONObject json = toJson();
        return json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected JSONObject toJson() throws JSONException {
        return null;
    }
}
