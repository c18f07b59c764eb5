package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open or close a page of the car (a page id of the head unit).
 */
public class ECP_P2C_OPEN_PAGE extends P2CCommand {
    private final int mPage;
    private final boolean mOpen;

    public ECP_P2C_OPEN_PAGE(Context context, int page, boolean open) {
        super(context);
        mPage = page;
        mOpen = open;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_OPEN_PAGE;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        return new JSONObject().put("page", mPage).put("open", mOpen);
    }
}
