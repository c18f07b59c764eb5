package net.fennora.carman.mirror;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import net.fennora.carman.common.base.mirror.MToast;
import net.fennora.carman.ec.R;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridItemView;

/**
 * The common base of the home's tiles: the theme (message 10960 re-reads it) and the ways a tile
 * opens something, on the phone (an Activity context) or on the car.
 */
public abstract class PalaceGridItemBase extends PalaceGridItemView {
    public static final int MSG_THEME_CHANGED = 10960;

    public PalaceGridItemBase(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
        onThemeChanged(ThemeManager.get().getPhoneTheme());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_THEME_CHANGED) onThemeChanged(ThemeManager.get().getPhoneTheme());
    }

    protected void onThemeChanged(Theme theme) {
        titleView.setTextColor(theme.color(R.color.home_tile_text));
    }

    protected boolean onPhone() {
        return getContext() instanceof Activity;
    }

    /** Starts the page; from the car's screen in a task of its own. */
    protected void startActivity(Intent intent) {
        if (!onPhone()) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(getClass().getSimpleName(), "no page for " + intent);
            MToast.show(getContext(), getContext().getString(R.string.app_not_installed));
        }
    }

    /** Opens the installed app so that it is mirrored to the car. */
    protected void openApp(String packageName) {
        AppInfo app = AppCommonUtils.getAppInfoFromPackageName(getContext(), packageName);
        if (app == null) {
            MToast.show(getContext(), getContext().getString(R.string.app_not_installed));
        } else {
            MirrorAppCard.openApp(getContext(), app);
        }
    }
}
