package net.fennora.carman.ec;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Screen-capture, overlay and battery-exemption requests through ProjectionPermissionFragment,
 * one per activity (found by its tag, added when missing). An activity that is gone answers at
 * once with a failure.
 */
public class ProjectionPermission {
    private static final String FRAGMENT_TAG = "ProjectionPermissionFragment";

    public interface PermissionRequestCallback {
        void onResult(boolean success);
    }

    public interface MediaProjectionRequestCallback {
        void onResult(int resultCode, Intent data);

        void onError(String message);
    }

    private static ProjectionPermissionFragment fragment(FragmentActivity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        FragmentManager fm = activity.getSupportFragmentManager();
        ProjectionPermissionFragment fragment = (ProjectionPermissionFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ProjectionPermissionFragment();
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    /** The screen-capture consent; the callback gets its result or an error. */
    public static void requestMediaProjection(FragmentActivity activity, MediaProjectionRequestCallback callback) {
        ProjectionPermissionFragment fragment = fragment(activity);
        if (fragment == null) {
            callback.onError("no activity");
        } else {
            fragment.requestMediaProjection(callback);
        }
    }

    /** The overlay settings page; the callback gets the overlay state once the user is back. */
    public static void requestAlertWindow(FragmentActivity activity, PermissionRequestCallback callback) {
        ProjectionPermissionFragment fragment = fragment(activity);
        if (fragment == null) {
            callback.onResult(false);
        } else {
            fragment.requestAlertWindow(callback);
        }
    }

    /** The battery-exemption request; the callback gets the exemption state afterwards. */
    public static void requestIgnoreBatteryOptimization(FragmentActivity activity, PermissionRequestCallback callback) {
        ProjectionPermissionFragment fragment = fragment(activity);
        if (fragment == null) {
            callback.onResult(false);
        } else {
            fragment.requestIgnoreBatteryOptimizationCallback(callback);
        }
    }
}
