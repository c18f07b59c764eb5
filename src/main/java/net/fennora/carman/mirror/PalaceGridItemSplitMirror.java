package net.fennora.carman.mirror;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.ec.EcManager;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * The (split-screen) mirror of the phone: a tap asks the phone page for the screen-capture consent
 * that starts it.
 */
public class PalaceGridItemSplitMirror extends PalaceGridItemBase {
    public static final String KEY_SPLIT_MIRROR = "splitMirror";

    public PalaceGridItemSplitMirror(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    protected void onItemClick() {
        Activity activity = onPhone() ? (Activity) getContext() : ActivityStackManager.getInstance().getTopActivity();
        if (activity instanceof FragmentActivity) EcManager.getManager().requestMirrorProjection((FragmentActivity) activity);
    }
}
