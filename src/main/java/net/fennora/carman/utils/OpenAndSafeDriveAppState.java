package net.fennora.carman.utils;

import android.view.View;

import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.thirdapp.R;

/**
 * The safe-drive dialog before an app opens for the car, and work that needs the car link.
 */
public class OpenAndSafeDriveAppState {
    private static final OpenAndSafeDriveAppState INSTANCE = new OpenAndSafeDriveAppState();
    private StandardDialog mDialog;
    private DialogTips mTips;
    private BaseActivity mActivity;

    public static OpenAndSafeDriveAppState getInstance() {
        return INSTANCE;
    }

    /** Main thread. Shows the dialog over the activity; OK runs the tips' sure action, cancel nothing. */
    public void openSafe(BaseActivity activity, DialogTips tips) {
        if (mDialog != null) mDialog.dismiss();
        StringBuilder text = new StringBuilder();
        if (tips.showSafeDrive) text.append(activity.getString(R.string.safe_drive_tip)).append('\n');
        if (tips.showToMirror) text.append(activity.getString(R.string.safe_drive_to_mirror)).append('\n');
        if (tips.showLandScape) {
            text.append(activity.getString(tips.land ? R.string.safe_drive_landscape : R.string.safe_drive_portrait)).append('\n');
        }
        if (tips.showOperateOnPhone == View.VISIBLE) text.append(activity.getString(R.string.safe_drive_operate_on_phone));
        StandardDialog dialog = new StandardDialog(activity);
        dialog.setTitle(R.string.safe_drive_title);
        dialog.setContent(text.toString().trim());
        dialog.setEnterText(activity.getString(tips.openApp ? R.string.safe_drive_open : R.string.safe_drive_sure));
        dialog.setCancelText(activity.getString(R.string.safe_drive_cancel));
        dialog.setActionListener(new StandardDialog.OnActionListener() {
            @Override
            public void onEnterClick() {
                if (tips.sureRunnable != null) tips.sureRunnable.run();
            }
        });
        mDialog = dialog;
        mTips = tips;
        mActivity = activity;
        dialog.show();
    }

    /** Main thread. Closes the dialog shown over this activity, running its sure action first when runSure. */
    public void dismissOperateOnPhone(BaseActivity activity, boolean runSure) {
        StandardDialog dialog = mDialog;
        if (dialog == null || mActivity != activity) return;
        mDialog = null;
        dialog.dismiss();
        if (runSure && mTips.sureRunnable != null) mTips.sureRunnable.run();
    }

    /** Runs the action now while the car link is up; without the link there is nothing to do on the car. */
    public void runOnEasyConnect(Runnable runnable) {
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            runnable.run();
        } else {
            L.d("OpenAndSafeDriveAppState", "car link down, skipped");
        }
    }
}
