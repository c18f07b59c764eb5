/*
 * Carries raw bytes instead of JSON: the payload comes from PxcFrame.customPayload.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

/**
 * Custom protocol data: the type, then the bytes as given.
 */
public class ECP_P2C_CUSTOM_DATA extends P2CCommand {
    private final int mType;
    private final byte[] mData;

    public ECP_P2C_CUSTOM_DATA(Context context, int type, byte[] data) {
        super(context);
        mType = type;
        // Null becomes an empty array, so customPayload never receives null.
        mData = data == null ? new byte[0] : data;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_CUSTOM_DATA;
    }

    @Override
    public byte[] getPayload() {
        // Overrides getPayload rather than toJson, so the type and bytes are framed together by
        // customPayload.
        return PxcFrame.customPayload(mType, mData);
    }
}
