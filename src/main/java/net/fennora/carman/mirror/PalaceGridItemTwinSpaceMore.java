package net.fennora.carman.mirror;

import android.content.Context;

import net.fennora.carman.thirdapp.ui.mirror.TwinSpaceAppsLayer;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * "More" of the twin space: a tap opens the layer of all its apps.
 */
public class PalaceGridItemTwinSpaceMore extends PalaceGridItemBase {
    public PalaceGridItemTwinSpaceMore(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    protected void onItemClick() {
        addLayer(TwinSpaceAppsLayer.class, null);
    }
}
