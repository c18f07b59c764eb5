/*
 * A headless, retained Fragment runs three permission flows for a host activity and hands each
 * result back once through a callback: screen capture, overlay-window permission and exemption
 * from battery optimization. Screen-capture and battery results come back through
 * onActivityResult, matched by request code. The overlay request goes through
 * SettingsCompat.requestOverLay with the application context rather than this fragment's
 * startActivityForResult, so its result is read from SettingsCompat when the fragment resumes
 * after a stop. The overlay and battery flows share one callback field, so a new request of either
 * kind replaces any pending one, and every path nulls a stored callback before calling it.
 */
package net.fennora.carman.ec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SettingsCompat;

public class ProjectionPermissionFragment extends Fragment {
    private static final String TAG = "ProjectionPermissionsFragment";

    /**
     * These request codes are matched in onActivityResult; REQUEST_OVERLAY is only stored in
     * pendingRequestCode and checked on resume.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 45;
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATION = 46;
    private static final int REQUEST_OVERLAY = 101;

    /**
     * Set in onStop and cleared in onResume, so only a resume that follows a stop, such as
     * returning from another screen, triggers the overlay check.
     */
    private boolean stopped = false;
    private ProjectionPermission.MediaProjectionRequestCallback mediaProjectionCallback;
    private ProjectionPermission.PermissionRequestCallback permissionCallback;
    /**
     * Records which kind of request permissionCallback belongs to. Only REQUEST_OVERLAY is acted
     * on in resumeAlertWindowRequest, so a battery request waits for onActivityResult. The value
     * is not reset after a result.
     */
    private int pendingRequestCode;

    @Override
    public void onResume() {
        super.onResume();
        L.d(TAG, "onResume() isStop:" + stopped);
        if (stopped) {
            stopped = false;
            // The check runs 200 ms later on the main thread instead of inside onResume itself.
            CBThreadPoolExecutor.runOnMainThread(() -> {
                ProjectionPermissionFragment.this.resumeAlertWindowRequest();
            }, 200);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        L.d(TAG, "onStop()");
        stopped = true;
    }

    private void resumeAlertWindowRequest() {
        if (permissionCallback != null) {
            // Only a pending overlay request is resolved here, by reading the current overlay
            // permission. The callback is cleared before it runs, so it fires once and a request
            // it starts keeps its own callback.
            if (pendingRequestCode == REQUEST_OVERLAY) {
                boolean isRequestOk = SettingsCompat.hasSystemAlertWindowPermission(MainApplication.getInstance());
                ProjectionPermission.PermissionRequestCallback callback = permissionCallback;
                permissionCallback = null;
                callback.onResult(isRequestOk);
            }
        }
    }

    void requestMediaProjection(ProjectionPermission.MediaProjectionRequestCallback callback) {
        MediaProjectionManager manager = (MediaProjectionManager) MainApplication.getInstance()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without the service, the request fails at once and no callback is stored.
        if (manager == null) {
            callback.onError("MediaProjectionManager null");
            return;
        }
        // Stored before the intent starts so that onActivityResult or onDestroyView can find it.
        this.mediaProjectionCallback = callback;
        try {
            L.d(TAG, "requestMediaProjectionForResult");
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            L.e(TAG, e);
            callback.onError(e.getMessage());
            this.mediaProjectionCallback = null;
        }
    }

    void requestAlertWindow(ProjectionPermission.PermissionRequestCallback callback) {
        // A false return means the overlay request could not be made; the caller gets false at
        // once and nothing is left pending.
        boolean ret = SettingsCompat.requestOverLay(MainApplication.getInstance());
        if (ret) {
            L.d(TAG, "requestAlertWindowForResume");
            this.permissionCallback = callback;
            pendingRequestCode = REQUEST_OVERLAY;
        } else {
            callback.onResult(false);
        }
    }

    void requestIgnoreBatteryOptimizationCallback(ProjectionPermission.PermissionRequestCallback callback) {
        // When this returns true the settings intent has already started, so the callback is
        // stored straight after; the answer arrives later in onActivityResult.
        boolean ret = requestIgnoreBatteryOptimization();
        if (ret) {
            L.d(TAG, "requestIgnoreBatteryOptimizationForResume");
            this.permissionCallback = callback;
            pendingRequestCode = REQUEST_IGNORE_BATTERY_OPTIMIZATION;
        } else {
            callback.onResult(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "onActivityResult() requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // Clearing the field before the call makes a repeated or late result a no-op.
            ProjectionPermission.MediaProjectionRequestCallback callback = mediaProjectionCallback;
            mediaProjectionCallback = null;
            if (callback != null) {
                boolean isRequestOk;
                // Only RESULT_OK passes the result code and data Intent on; any other code, such
                // as a cancel, reaches onError with that code in the message.
                if (resultCode == Activity.RESULT_OK) {
                    callback.onResult(resultCode, data);
                    isRequestOk = true;
                } else {
                    callback.onError("resultCode: " + resultCode);
                    isRequestOk = false;
                }
                // ReflectUtil is told the outcome only when a callback was waiting.
                ReflectUtil.onHandleMediaProjectionPermission(isRequestOk);
            }
        } else if (requestCode == REQUEST_IGNORE_BATTERY_OPTIMIZATION) {
            ProjectionPermission.PermissionRequestCallback callback = permissionCallback;
            permissionCallback = null;
            if (callback != null) {
                // The answer is the current exemption state read from SettingsCompat, not the
                // activity's resultCode.
                callback.onResult(SettingsCompat.hasIgnoreBatteryOptimization(MainApplication.getInstance()));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保留Fragment实例
        setRetainInstance(true);
    }

    /**
     * A pending screen-capture request fails with "onDestroyView" so the caller is not left
     * waiting, unless the activity is only being recreated for a configuration change: the
     * retained instance then gets the result. Overlay and battery callbacks are not touched here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        L.d(TAG, "onDestroyView()");
        if (getActivity() != null && getActivity().isChangingConfigurations()) return;
        ProjectionPermission.MediaProjectionRequestCallback callback = mediaProjectionCallback;
        mediaProjectionCallback = null;
        if (callback != null) {
            callback.onError("onDestroyView");
        }
    }


    /**
     * 请求忽略电池优化，能打开设置页时返回 true
     */
    public boolean requestIgnoreBatteryOptimization() {
        // The package: URI names this app as the one to exempt. resolveActivity checks that some
        // activity handles the action; if none does, false is returned and nothing is started.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
        if (intent.resolveActivity(MainApplication.getInstance().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATION);
            return true;
        }
        return false;
    }

}
