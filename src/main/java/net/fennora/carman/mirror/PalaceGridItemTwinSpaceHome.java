package net.fennora.carman.mirror;

import android.content.Context;

import net.fennora.carman.thirdapp.ui.mirror.TwinSpaceAppsLayer;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * The twin space's home (virtual launcher): a tap opens the layer of its apps.
 */
public class PalaceGridItemTwinSpaceHome extends PalaceGridItemBase {
    public PalaceGridItemTwinSpaceHome(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    protected void onItemClick() {
        addLayer(TwinSpaceAppsLayer.class, null);
    }
}
