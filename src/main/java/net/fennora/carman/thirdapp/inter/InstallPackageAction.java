package net.fennora.carman.thirdapp.inter;

import net.fennora.carman.thirdapp.entity.AppInfo;

/**
 * Hears packages being installed and removed; a lower order hears first.
 */
public interface InstallPackageAction {
    int getInstallActionOrder();

    void onPackageAdd(AppInfo app);

    void onPackageRemove(AppInfo app);
}
