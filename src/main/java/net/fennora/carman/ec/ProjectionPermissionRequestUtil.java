/*
 * Static helpers run the overlay-window and screen-capture permission checks through
 * PermissionCheck.checkFennoRaPermissions, using checking entities looked up by permission type.
 * They translate each boolean outcome into calls on the ProjectionPermission callbacks. For screen
 * capture, the ActivityResult held by the checking entity is passed on as a result code and data.
 */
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
     * Success needs both a granted outcome and a stored ActivityResult; otherwise onError gets
     * null and no reason text. For example, a granted outcome with a null result still ends in
     * onError.
     */
    private static void notifyMediaProjectionResult(CheckingCastScreenPermission checkingCastScreenPermission, ProjectionPermission.MediaProjectionRequestCallback callback, boolean isRequestOk) {
        ActivityResult activityResult = checkingCastScreenPermission.getResult();
        L.d(TAG, "isRequestOk = " + isRequestOk + ", resultCode = " + activityResult);
        if (isRequestOk && activityResult != null) {
            callback.onResult(activityResult.getResultCode(), activityResult.getData());
        } else {
            callback.onError(null);
        }
    }

    public static void requestAlertWindowPermission(Context context, ProjectionPermission.PermissionRequestCallback callback) {
        // 悬浮窗权限类型
        CheckingFloatWindowPermission checkingFloatWindowPermission = (CheckingFloatWindowPermission) CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, PermissionCheck.TYPE_FLOAT_WINDOW);
        // The cast to CheckingFloatWindowPermission relies on the lookup for TYPE_FLOAT_WINDOW
        // returning that class; the boolean outcome is passed on unchanged.
        PermissionCheck.checkFennoRaPermissions(checkingFloatWindowPermission, (isRequestOk) -> {
            notifyPermissionResult(callback, isRequestOk);
        });
    }

    public static void requestMediaProjectionPermission(Context context, ProjectionPermission.MediaProjectionRequestCallback callback) {
        // 投屏权限类型
        CheckingCastScreenPermission castScreenPermission = (CheckingCastScreenPermission) CheckingPermissionEntityUtils.getCheckingPermissionFromType(context, PermissionCheck.TYPE_CAST_SCREEN);
        // The check is told not to start a service once permission is given, which leaves that
        // step to the caller.
        castScreenPermission.setNeedStartServiceAfterPermission(false);

        // castScreenPermission is captured by the lambda so its stored result can be read when the
        // check finishes.
        PermissionCheck.checkFennoRaPermissions(castScreenPermission, (isRequestOk) -> {
            notifyMediaProjectionResult(castScreenPermission, callback, isRequestOk);
        });
    }

}
