/*
 * Gives the package name of the running application.
 */
package net.fennora.carman.common.debug;

import net.fennora.carman.common.base.MainApplication;

public class AppUtil {
    /** This app's package name. */
    public static String getPackageName() {
        return MainApplication.getInstance().getPackageName();
    }
}
