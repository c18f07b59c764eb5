package net.fennora.carman.utils;

import net.fennora.carman.sdk_communication.FennoRaRVHelper;

/**
 * The car's mirror of the phone, around launching apps.
 */
public class BacKMirrorTools {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** Removes the car's safe-drive overlay so the launched app shows. */
        public void stopSafeDriveOverlay() {
            FennoRaRVHelper.getInstance().stopOverLay(FennoRaRVHelper.OVERLAY_SAFE_DRIVE);
        }
    }
}
