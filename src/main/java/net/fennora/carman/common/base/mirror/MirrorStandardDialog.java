package net.fennora.carman.common.base.mirror;

import android.content.Context;

import net.fennora.carman.common.dialog.StandardDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard dialog of the car link. Without enter/cancel texts it shows the single centre
 * button. By default it closes itself when the car link connects (status 1) or a projection starts
 * (status 3 or 4).
 */
public class MirrorStandardDialog extends StandardDialog {
    private static final List<MirrorStandardDialog> SHOWING = new ArrayList<>();
    private boolean dismissOnProjectionConnected = true;
    private boolean dismissOnPXCConnected = true;

    public MirrorStandardDialog(Context context) {
        super(context);
    }

    public void setDismissOnProjectionConnected(boolean dismiss) {
        dismissOnProjectionConnected = dismiss;
    }

    public void setDismissOnPXCConnected(boolean dismiss) {
        dismissOnPXCConnected = dismiss;
    }

    /** Main thread: the link status changed. */
    public static void onEcStatusChanged(int status) {
        for (MirrorStandardDialog dialog : new ArrayList<>(SHOWING)) {
            if ((status == 1 && dialog.dismissOnPXCConnected)
                    || ((status == 3 || status == 4) && dialog.dismissOnProjectionConnected)) {
                dialog.dismiss();
            }
        }
    }

    @Override
    protected boolean showsCenterButton() {
        return !pairTextSet;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SHOWING.add(this);
    }

    @Override
    protected void onStop() {
        SHOWING.remove(this);
        super.onStop();
    }
}
