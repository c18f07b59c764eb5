package net.fennora.carman.utils;

import android.view.View;

/**
 * What the safe-drive dialog before opening an app says, and what its OK runs.
 */
public class DialogTips {
    int showOperateOnPhone = View.VISIBLE;
    boolean showToMirror;
    boolean showLandScape;
    boolean land;
    boolean showSafeDrive;
    boolean openApp;
    Runnable sureRunnable;

    /** View.VISIBLE shows the "operate on the phone" line, View.GONE hides it. */
    public void setShowOperateOnPhone(int visibility) {
        showOperateOnPhone = visibility;
    }

    public void setShowToMirror(boolean show) {
        showToMirror = show;
    }

    public void setShowLandScape(boolean show) {
        showLandScape = show;
    }

    /** The app shows in landscape on the car. */
    public void setLand(boolean land) {
        this.land = land;
    }

    public void setShowSafeDrive(boolean show) {
        showSafeDrive = show;
    }

    public void setSureRunnable(Runnable runnable) {
        sureRunnable = runnable;
    }

    /** The OK button reads "打开" (open the app) rather than "确定". */
    public void setOpenApp(boolean openApp) {
        this.openApp = openApp;
    }
}
