package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

/**
 * Asks the car to go back to its own desktop.
 */
public class ECP_P2C_BACK_DESKTOP extends P2CCommand {

    public ECP_P2C_BACK_DESKTOP(Context context) {
        super(context);
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_BACK_DESKTOP;
    }
}
