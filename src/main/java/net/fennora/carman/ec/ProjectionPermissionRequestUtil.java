package net.fennora.carman.ec;

import android.content.Context;

import androidx.activity.result.ActivityResult;

import net.fennora.carman.permission.CheckingCastScreenPermission;
import net.fennora.carman.permission.CheckingFloatWindowPermission;
import net.fennora.carman.permission.CheckingPermissionEntityUtils;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

/**
 * Requests permissions through the shared FennoRa permission-check flow instead of through the
 * fragment.
 */
public class ProjectionPermissionRequestUtil {

    private static final String TAG = "ProjectionPermissionRequestUtil";

    private static void notifyPermissionResult(ProjectionPermission.PermissionRequestCallback callback, boolean isRequestOk) {
        L.d(TAG, "isRequestOk = " + isRequestOk);
        callback.onResult(isRequestOk);
    }

    /**
     * Success requires both a granted flag and a non-null ActivityResult. Any other case calls
     * onError with a null message.
     */
    private static void notifyMediaProjectionResult(CheckingCastScreenPermission checkingCastScreenPermission, ProjectionPermission.MediaProjectionRequestCallback callback, boolean isRequestOk) {
        ActivityResult resultCode = checkingCastScreenPermission.getResult();
        L.d(TAG, "isRequestOk = " + isRequestOk + ", resultCode = " + resultCode);
        if (isRequestOk && resultCode != null) {
            callback.onResult(resultCode.getResultCode(), resultCode.getData());
        } else {
            callback.onError(null);
        }
    }

    public static void requestAlertWindowPermission(Context context, ProjectionPermission.PermissionRequestCallback callback) {
        // 17: 悬浮窗权限类型
        CheckingFloatWindowPermission checkingFloatWindowPermission = (CheckingFloatWindowPermission) CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 17);
        PermissionCheck.checkFennoRaPermissions(checkingFloatWindowPermission, (isRequestOk) -> {
            notifyPermissionResult(callback, isRequestOk);
        });
    }

    public static void requestMediaProjectionPermission(Context context, ProjectionPermission.MediaProjectionRequestCallback callback) {
        // 20: 投屏权限类型
        CheckingCastScreenPermission permissionCheckingUtil = (CheckingCastScreenPermission) CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, 20);
        // Only the grant is wanted here. The result data is handed to the caller through the
        // callback.
        permissionCheckingUtil.setNeedStartServiceAfterPermission(false);

        PermissionCheck.checkFennoRaPermissions(permissionCheckingUtil, (isRequestOk) -> {
            notifyMediaProjectionResult(permissionCheckingUtil, callback, isRequestOk);
        });
    }

}
