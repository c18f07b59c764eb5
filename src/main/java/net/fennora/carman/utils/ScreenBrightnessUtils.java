/*
 * Tells from the application's power and keyguard services whether the user cannot currently see
 * or use the phone's screen.
 */
package net.fennora.carman.utils;

import android.app.KeyguardManager;
import android.os.PowerManager;

import net.fennora.carman.common.base.MainApplication;

public class ScreenBrightnessUtils {
    /** True while the phone's screen is off or locked. */
    public static boolean isScreenOffOrLocked() {
        MainApplication app = MainApplication.getInstance();
        PowerManager power = app.getSystemService(PowerManager.class);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Either condition is enough: a screen that is on but behind the lock screen also counts;
        // a missing service just drops its half of the test.
        return (power != null && !power.isInteractive()) || (keyguard != null && keyguard.isKeyguardLocked());
    }
}
