package net.fennora.carman.thirdapp.present;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.thirdapp.entity.AppBaseEntity;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The third-party apps of the phone: each package with a launcher activity but this app's, read
 * from PackageManager at first use and again on every package change (reload).
 */
public class AppInfoManager {
    private static final AppInfoManager INSTANCE = new AppInfoManager();
    private List<ResolveInfo> mLauncher;
    private List<AppInfo> mApps;

    public static AppInfoManager getInstance() {
        return INSTANCE;
    }

    /** Reads the launcher apps again. */
    public synchronized void reload() {
        Context ctx = MainApplication.getInstance();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcher = ctx.getPackageManager().queryIntentActivities(main, 0);
        List<AppInfo> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo ri : launcher) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(ctx.getPackageName()) || !seen.add(pkg)) continue;
            AppInfo info = AppCommonUtils.getAppInfoFromPackageName(ctx, pkg);
            if (info != null) apps.add(info);
        }
        mLauncher = launcher;
        mApps = apps;
        L.d("AppInfoManager", "apps: " + apps.size());
    }

    private synchronized List<AppInfo> apps() {
        if (mApps == null) reload();
        return mApps;
    }

    public synchronized List<ResolveInfo> getAllLauncherPackage() {
        if (mLauncher == null) reload();
        return mLauncher;
    }

    public List<AppInfo> getAllAppInfos() {
        return new ArrayList<>(apps());
    }

    /** The apps installed on this phone: all of them, as there is no market list here. */
    public List<AppInfo> getAllLocalAppInfos() {
        return new ArrayList<>(apps());
    }

    /** The app of this package, or null. */
    public AppBaseEntity getAppInfo(String pkg) {
        for (AppInfo info : apps()) {
            if (info.getPackage_name().equals(pkg)) return info;
        }
        return null;
    }

    /** The linked car shows no app in landscape (client info "landException"). */
    public boolean hasLandException() {
        return PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo().optBoolean("landException");
    }
}
