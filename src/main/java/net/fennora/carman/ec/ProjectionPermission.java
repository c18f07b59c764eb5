package net.fennora.carman.ec;

import android.content.Intent;

/**
 * Screen-capture, overlay and battery-exemption requests through ProjectionPermissionFragment.
 */
public class ProjectionPermission {

    public interface PermissionRequestCallback {
        void onResult(boolean success);
    }

    public interface MediaProjectionRequestCallback {
        void onResult(int resultCode, Intent data);

        void onError(String message);
    }
}
