package net.fennora.carman.permission;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.utils.PermissionCheck;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A permission of one type (see PermissionCheck) to check and to ask for. This base asks for the
 * type's runtime permissions; the overlay and screen-capture types override both.
 */
public class CheckingPermission {
    private static final AtomicInteger sNextKey = new AtomicInteger();
    protected final Context mContext;
    private final int mType;

    public CheckingPermission(Context context, int type) {
        mContext = context;
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public boolean isGranted() {
        return PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(mType));
    }

    /** The activity that asks: the context when it is one, else the top activity; null if none is alive. */
    public FragmentActivity getHost() {
        Object c = mContext instanceof FragmentActivity ? mContext : ActivityStackManager.getInstance().getTopActivity();
        if (!(c instanceof FragmentActivity)) return null;
        FragmentActivity activity = (FragmentActivity) c;
        return activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /** Asks the user on the host; the listener gets the state afterwards. */
    public void request(FragmentActivity host, PermissionCheck.OnCheckResultListener listener) {
        AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(host.getActivityResultRegistry().register("fennora_permission_" + sNextKey.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.get().unregister();
                    listener.onResult(isGranted());
                }));
        launcher.get().launch(PermissionCheck.getRequestPermissions(mType));
    }
}
