package net.fennora.carman.mirror;

import android.content.Context;
import android.content.pm.PackageManager;

import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * A third-party app of the phone (the AppInfo payload): its icon; a tap opens it for the car.
 */
public class PalaceGridItemMirrorApp extends PalaceGridItemBase {
    public PalaceGridItemMirrorApp(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
        try {
            iconView.setImageDrawable(context.getPackageManager().getApplicationIcon(app().getPackage_name()));
        } catch (PackageManager.NameNotFoundException e) {
            iconView.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
        }
    }

    private AppInfo app() {
        return (AppInfo) palaceGrid.getObject();
    }

    @Override
    protected void onItemClick() {
        MirrorAppCard.openApp(getContext(), app());
    }
}
