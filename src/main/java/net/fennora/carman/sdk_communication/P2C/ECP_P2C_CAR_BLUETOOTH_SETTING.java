package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.sdk_communication.PxcFrame;

/**
 * Asks the car to open its Bluetooth settings (pairing) page.
 */
public class ECP_P2C_CAR_BLUETOOTH_SETTING extends P2CCommand {

    public ECP_P2C_CAR_BLUETOOTH_SETTING(Context context) {
        super(context);
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_CAR_BLUETOOTH_SETTING;
    }
}
