/*
 * Answers isGranted from SettingsCompat and asks through ProjectionPermission.requestAlertWindow,
 * instead of the runtime-permission request of the base class.
 */
package net.fennora.carman.permission;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.ec.ProjectionPermission;
import net.fennora.carman.utils.PermissionCheck;
import net.fennora.carman.utils.SettingsCompat;

/**
 * The overlay ("floating window") permission, granted on the system's settings page.
 */
public class CheckingFloatWindowPermission extends CheckingPermission {

    public CheckingFloatWindowPermission(Context context) {
        super(context, PermissionCheck.TYPE_FLOAT_WINDOW);
    }

    @Override
    public boolean isGranted() {
        return SettingsCompat.hasSystemAlertWindowPermission(mContext);
    }

    @Override
    public void request(FragmentActivity host, PermissionCheck.OnCheckResultListener listener) {
        // The boolean from the request goes to the listener unchanged; unlike the base class,
        // isGranted is not read again afterwards.
        ProjectionPermission.requestAlertWindow(host, listener::onResult);
    }
}
