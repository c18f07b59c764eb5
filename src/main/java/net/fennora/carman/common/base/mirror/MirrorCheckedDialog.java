/*
 * A standard dialog whose check box is shown, and whose enter or centre button reports the box's
 * state to its own listener after the base dialog has dismissed and notified its listeners.
 */
package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.view.View;

/**
 * A car-link dialog with a check box; its enter or centre button reports whether it is checked.
 */
public class MirrorCheckedDialog extends MirrorStandardDialog {

    /**
     * Empty default, so callers override only what they need; it is distinct from
     * StandardDialog.OnActionListener.
     */
    public static class OnActionListener {
        public void onEnterClick(boolean checked) {
        }
    }

    private OnActionListener checkedListener;

    public MirrorCheckedDialog(Context context) {
        super(context);
        vChecked.setVisibility(View.VISIBLE);
    }

    public void setCheckedTxt(int resId) {
        vChecked.setText(resId);
    }

    public void setChecked(boolean checked) {
        vChecked.setChecked(checked);
    }

    public boolean isChecked() {
        return vChecked.isChecked();
    }

    public void setActionListener(OnActionListener listener) {
        checkedListener = listener;
    }

    @Override
    protected void onEnter() {
        // Dismisses and notifies the base listeners first; the check box can still be read
        // afterwards.
        super.onEnter();
        if (checkedListener != null) checkedListener.onEnterClick(isChecked());
    }

    @Override
    protected void onCenter() {
        // Same order as onEnter, and the centre button also reports onEnterClick.
        super.onCenter();
        if (checkedListener != null) checkedListener.onEnterClick(isChecked());
    }
}
