/*
 * Home tile for one twin-space app, whose InstallAppInfo payload gives the package name for the
 * icon and the app name for the status title. Messages go to the base class first for theme
 * changes, then rewrite the title for progress, pause or network error. A tap searches the
 * manager's current app list by package name to pause or resume a download, or else opens the apps
 * layer.
 */
package net.fennora.carman.mirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;

import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.base.mirror.MToast;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.R;
import net.fennora.carman.ec.twinspace.TwinSpaceApp;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;
import net.fennora.carman.thirdapp.ui.mirror.TwinSpaceAppsLayer;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * An app of the twin space (the InstallAppInfo payload). Its title shows a download's progress
 * (message 2, arg1 percent), a pause or error (3) or a network error (4). A tap pauses or resumes
 * a download, else opens the twin space's apps; the first tap after the list was built also asks
 * the server for a newer ROM, unless skipped.
 */
public class PalaceGridItemTwinSpaceApp extends PalaceGridItemBase {
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_PAUSED = 3;
    public static final int MSG_NET_ERROR = 4;
    /**
     * Static, so one check covers all tiles; after a tap sets it, no tap checks for a ROM again
     * until setRomUpdateSkip(false).
     */
    private static volatile boolean romUpdateSkip;

    public PalaceGridItemTwinSpaceApp(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
        try {
            iconView.setImageDrawable(context.getPackageManager().getApplicationIcon(info().packageName));
        } catch (PackageManager.NameNotFoundException e) {
            // A package not installed on the phone gets the twin-space home icon instead.
            iconView.setImageResource(R.drawable.theme_ivi_home_ic_virhome);
        }
    }

    public static void setRomUpdateSkip(boolean skip) {
        romUpdateSkip = skip;
    }

    private VMBridge.InstallAppInfo info() {
        return (VMBridge.InstallAppInfo) palaceGrid.getObject();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String name = info().appName;
        if (msg.what == MSG_PROGRESS) titleView.setText(name + " " + msg.arg1 + "%");
        else if (msg.what == MSG_PAUSED) titleView.setText(name + " " + getContext().getString(R.string.vm_app_paused));
        else if (msg.what == MSG_NET_ERROR) titleView.setText(name + " " + getContext().getString(R.string.vm_app_net_error));
    }

    @Override
    protected void onItemClick() {
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        if (manager == null) return;
        if (!romUpdateSkip && manager.isTwinSpaceRunning()) {
            // Set before the asynchronous check starts, so taps while it is pending start no
            // second check.
            romUpdateSkip = true;
            manager.checkUpdateRom(rom -> {
                // The callback gets null when there is no newer ROM; only a real ROM shows a toast
                // with its version.
                if (rom != null) MToast.show(getContext(), getContext().getString(R.string.twin_space_rom_update, rom.getVersion()));
            });
        }
        for (TwinSpaceApp app : manager.getApps()) {
            if (!app.getPackageName().equals(info().packageName)) continue;
            if (app.getStatus() == TwinSpaceAppStatus.DOWNLOADING) {
                manager.pauseDownloadApp(app);
                return;
            }
            // PAUSED and UN_INSTALL_ON_PHONE both go to installAppByDownload. Any other status, or
            // no app with this package, falls through to the apps layer.
            if (app.getStatus() == TwinSpaceAppStatus.PAUSED || app.getStatus() == TwinSpaceAppStatus.UN_INSTALL_ON_PHONE) {
                manager.installAppByDownload(app);
                return;
            }
        }
        addLayer(TwinSpaceAppsLayer.class, null);
    }
}
