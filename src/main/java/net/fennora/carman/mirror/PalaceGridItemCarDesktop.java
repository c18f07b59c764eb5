/*
 * Home tile that sends the linked car a back-to-desktop command when tapped. The command goes
 * through the PXC link service and is built from the application, not the tile's context.
 */
package net.fennora.carman.mirror;

import android.content.Context;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.R;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_BACK_DESKTOP;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * The car's own desktop: a tap asks the car to go back to it.
 */
public class PalaceGridItemCarDesktop extends PalaceGridItemBase {
    public PalaceGridItemCarDesktop(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
        // The built-in car icon is used only when the grid entry gives no icon resource (id 0).
        if (palaceGrid.getIconResId() == 0) iconView.setImageResource(R.drawable.theme_ivi_home_ic_car);
    }

    @Override
    protected void onItemClick() {
        MainApplication app = MainApplication.getInstance();
        PXCService.getInstance(app).getPXCForCar().addSendCmdIfConnected(new ECP_P2C_BACK_DESKTOP(app));
    }
}
