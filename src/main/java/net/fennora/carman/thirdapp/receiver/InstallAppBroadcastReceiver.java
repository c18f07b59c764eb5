/*
 * Keeps a sorted list of package listeners without duplicates, and at most one registered receiver
 * instance. On each add or remove broadcast it takes the package name from the data URI and looks
 * the app up before the list changes. It then reloads AppInfoManager, builds the AppInfo to
 * report, and hands it to a copy of the listeners, lowest order first. A call to unregister clears
 * the instance so that a later register creates a fresh receiver.
 */
package net.fennora.carman.thirdapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import net.fennora.carman.thirdapp.entity.AppBaseEntity;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.inter.InstallPackageAction;
import net.fennora.carman.thirdapp.present.AppInfoManager;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Package installs and removals (registered by EcManager while it runs): the app list is read
 * again, then the listeners hear of the app in their order. A package being replaced is not
 * reported removed.
 */
public class InstallAppBroadcastReceiver extends BroadcastReceiver {
    /**
     * Guarded by the class lock, and re-sorted by getInstallActionOrder after every registration.
     */
    private static final List<InstallPackageAction> sListeners = new ArrayList<>();
    private static InstallAppBroadcastReceiver sRegistered;

    public static synchronized void registInstallPackageListener(InstallPackageAction action) {
        if (!sListeners.contains(action)) sListeners.add(action);
        // List.sort is stable, so listeners with equal order keep the order in which they
        // registered.
        sListeners.sort(Comparator.comparingInt(InstallPackageAction::getInstallActionOrder));
    }

    public static synchronized void unRegistInstallPackageListener(InstallPackageAction action) {
        sListeners.remove(action);
    }

    /**
     * The copy is taken under the lock, so a listener may register or unregister from inside its
     * callback without disturbing the loop in onReceive.
     */
    private static synchronized List<InstallPackageAction> listeners() {
        return new ArrayList<>(sListeners);
    }

    public static synchronized void register(Context context) {
        // Repeated register calls are ignored; the one receiver stays registered until unregister.
        if (sRegistered != null) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        sRegistered = new InstallAppBroadcastReceiver();
        // The three-argument form with RECEIVER_EXPORTED exists from API 33; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(sRegistered, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(sRegistered, filter);
        }
    }

    public static synchronized void unregister(Context context) {
        if (sRegistered == null) return;
        context.unregisterReceiver(sRegistered);
        sRegistered = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a package: URI the scheme-specific part is the package name, e.g. "package:x.y"
        // gives "x.y".
        String pkg = data == null ? null : data.getSchemeSpecificPart();
        if (pkg == null) return;
        boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
        // A removal that is part of an update is skipped; the ADDED broadcast that follows still
        // reports the package.
        if (!added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
        L.d("InstallAppBroadcastReceiver", (added ? "added " : "removed ") + pkg);
        // Looked up before the reload, because a removed package is gone from the reloaded list;
        // this earlier entry is what a removal reports.
        AppBaseEntity known = AppInfoManager.getInstance().getAppInfo(pkg);
        AppInfoManager.getInstance().reload();
        AppInfo app = added ? AppCommonUtils.getAppInfoFromPackageName(context, pkg) : (AppInfo) known;
        // When nothing is known, for example a package without a launcher activity, listeners
        // still get a bare AppInfo that carries only the package name.
        if (app == null) {
            app = new AppInfo();
            app.setPackage_name(pkg);
        }
        for (InstallPackageAction action : listeners()) {
            if (added) action.onPackageAdd(app);
            else action.onPackageRemove(app);
        }
    }
}
