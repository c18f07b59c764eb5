package net.fennora.carman.permission;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.ec.ProjectionPermission;
import net.fennora.carman.utils.PermissionCheck;

/**
 * The screen-capture ("cast screen") consent. A consent serves one projection, so it is asked
 * each time; by default the mirror starts with it.
 */
public class CheckingCastScreenPermission extends CheckingPermission {
    private boolean mNeedStartService = true;
    private volatile ActivityResult mResult;

    public CheckingCastScreenPermission(Context context) {
        super(context, PermissionCheck.TYPE_CAST_SCREEN);
    }

    /** The consent's result; null before the answer or after a refusal. */
    public ActivityResult getResult() {
        return mResult;
    }

    /** False: the consent is only kept in getResult() and no mirror starts. */
    public void setNeedStartServiceAfterPermission(boolean need) {
        mNeedStartService = need;
    }

    @Override
    public boolean isGranted() {
        return false;
    }

    @Override
    public void request(FragmentActivity host, PermissionCheck.OnCheckResultListener listener) {
        mResult = null;
        ProjectionPermission.requestMediaProjection(host, new ProjectionPermission.MediaProjectionRequestCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                mResult = new ActivityResult(resultCode, data);
                listener.onResult(!mNeedStartService || MediaProjectService.getInstance().startMirror(resultCode, data));
            }

            @Override
            public void onError(String message) {
                listener.onResult(false);
            }
        });
    }
}
