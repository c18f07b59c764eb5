/*
 * Command with no payload: the inherited null toJson makes getPayload send zero bytes under the
 * restart-mirror command id.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

/**
 * Restart the split-screen mirror on the car.
 */
public class ECP_P2C_RESTART_MIRROR extends P2CCommand {
    public ECP_P2C_RESTART_MIRROR(Context context) {
        super(context);
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_RESTART_MIRROR;
    }
}
