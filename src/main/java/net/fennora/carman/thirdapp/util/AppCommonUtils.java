/*
 * Static helpers for third-party apps opened from the car-mirroring host: package lookups, two
 * ways of checking that an app exists, orientation selection, and openApp, which picks one of
 * several launch paths. openApp may return early for a system virtual display or a locked screen.
 * It may also stop to request screen-projection permission and re-enter itself through a callback.
 * Otherwise it sends the app's launch PendingIntent and queues a mirror-start runnable to run once
 * the host activity has finished pausing. Most abort branches reset ActivityStackManager's opened
 * page to -1. lastOpenPackageTimeInBackGround is the one piece of shared mutable state, stamped
 * when a launch happens while the host activity is not showing.
 */
package net.fennora.carman.thirdapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.MobclickAgent;
import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.bridge.VoiceBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.ProjectionType;
import net.fennora.carman.common.base.SplitMirrorManager;
import net.fennora.carman.common.base.mirror.MToast;
import net.fennora.carman.common.debug.AppUtil;
import net.fennora.carman.common.field.NewMotion;
import net.fennora.carman.common.orientation.ChangeOrientationHandle;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.speech.presenter.VoicePresenter;
import net.fennora.carman.thirdapp.R;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.present.AppInfoManager;
import net.fennora.carman.thirdapp.present.LandScapeHolder;
import net.fennora.carman.utils.Accounts;
import net.fennora.carman.utils.BacKMirrorTools;
import net.fennora.carman.utils.ChannelUtil;
import net.fennora.carman.utils.Config;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.OpenAndSafeDriveAppState;
import net.fennora.carman.utils.PendingIntentUtil;
import net.fennora.carman.utils.ScreenBrightnessUtils;

public class AppCommonUtils {


    private static final String TAG = "AppCommonUtils";
    private static final List<String> FILTER_PACKAGES = Arrays.asList(
            "com.autonavi.minimap",
            "com.autonavi.amapauto",
            "com.baidu.BaiduMap",
            "com.tencent.map",
            "com.baidu.navi",
            "com.autonavi.xmgd.navigator"
    );

    /**
     * Stamped with System.currentTimeMillis() by sendIntentAndRunOnPause and
     * dismissPhoneOperateAndRun when the activity is not showing. It stays 0 until the first such
     * launch, and writes are not synchronized.
     */
    public static long lastOpenPackageTimeInBackGround = 0;

    /**
     * Callback for the permission request in openApp's first branch. Only RESULT_OK with a
     * non-null projection re-enters openApp to repeat all of its checks. Any other result just
     * logs and leaves the opened page as it was.
     */
    private static void onMediaProjectionResult(BaseActivity activity, String packageName,
                                                MediaProjection mediaProjection, int resultCode) {
        L.d(TAG, "startMediaProjectionService result :" + mediaProjection +
                " code:" + resultCode);
        if (Activity.RESULT_OK == resultCode && mediaProjection != null) {
            openApp(activity, packageName);
        }
    }


    /**
     * Queued to run after the activity pauses on the default launch path. It restarts the split
     * mirror when supported, otherwise turns true mirror on. Unlike startTrueMirrorForApp, it sets
     * the orientation in both cases and also closes a live speech dialog.
     */
    private static void restartMirrorForApp(final String packageName) {
        if (SplitMirrorManager.getInstance().supportSplitMirror()) {
            SplitMirrorManager.getInstance().restartMirror();
        } else {
            MediaProjectService.getInstance().setTrueMirror(true);
        }
        if (VoicePresenter.getPresenter().isAlive()) {
            VoiceBridge.getImpl().dismissSpeechDialog();
        }
        setOrientation(packageName);
        ActivityStackManager.getInstance().setOpenedPage(-1);
    }


    /**
     * Returns null when the package is not installed, because the broad catch logs and falls
     * through. The landscape flag is always set to 1 here, and version fields stay unset if the
     * nested package-info lookup fails.
     */
    public static AppInfo getAppInfoFromPackageName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
            if (app != null) {
                AppInfo appInfo = new AppInfo();
                appInfo.setPackage_name(app.packageName);
                appInfo.setName(app.loadLabel(pm).toString().trim());
                appInfo.setIs_landscape_srceen(1);

                try {
                    PackageInfo packageInfo = pm.getPackageInfo(app.packageName, 0);
                    appInfo.setVersionCode(packageInfo.versionCode);
                    appInfo.setVersionName(packageInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                appInfo.setUserId(Accounts.getUserId(context));
                return appInfo;
            }
        } catch (Exception e) {
            L.p(TAG, "package :" + packageName + " not found !");
        }
        return null;
    }


    /**
     * Only NameNotFoundException is caught, giving an empty string; any other exception propagates
     * to the caller.
     */
    public static String getAppName(Context context, String packageName) {
        String applicationName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            L.d(TAG, e.getMessage());
        }
        return applicationName;
    }

    /**
     * Defaults to the app_list_more string and switches to app_manager for two channels or when
     * the host's own package name matches one fixed id.
     */
    public static String getMoreAppTitle() {
        final Context context = MainApplication.getInstance();
        String title = context.getString(R.string.app_list_more);
        if (ChannelUtil.isYQHQ02Channel()
                || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())
                || ChannelUtil.isYF08Channel()) {
            title = context.getString(R.string.app_manager);
        }
        return title;
    }

    /**
     * 根据包名判断第三方应用是否存在
     */
    public static boolean isAppExist(String pkgName, Context context) {
        if (!TextUtils.isEmpty(pkgName) && context != null) {
            PackageManager pm = context.getPackageManager();
            return pm.getLaunchIntentForPackage(pkgName) != null;
        }
        return false;
    }

    /**
     * 使用缓存数据判断第三方APP 是否存在
     * @param pkgName PackageName
     * @param context Context
     * @return true表示存在,false表示不存在
     */
    public synchronized static boolean isAppExistByCache(String pkgName, Context context) {
        if (!TextUtils.isEmpty(pkgName) && context != null){
            List<ResolveInfo> allLauncherPackages = AppInfoManager.getInstance().getAllLauncherPackage();
            if (allLauncherPackages != null) {
                for (ResolveInfo ri : allLauncherPackages) {
                    if (ri.activityInfo == null || ri.activityInfo.packageName == null) {
                        continue;
                    }
                    if (ri.activityInfo.packageName.equalsIgnoreCase(pkgName)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public static void openApp(BaseActivity activity, final String packageName) {
        L.ps(TAG, "openApp() --->>>>>>>>>>>>>>>>>> " + ScreenBrightnessUtils.isScreenOffOrLocked());
        if (null == activity) {
            L.d(TAG, "openApp context null");
            return;
        }

        // Returns before any launch intent is sent: the task moves to the back and true-mirror
        // mode is announced, and packageName is not used on this path.
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            ActivityBridge.getImpl().moveTaskToBack("openApp", true);
            MediaProjectService.getInstance().setTrueMirror(true);
            ActivityBridge.getImpl().onProjectionTypeChanged(ProjectionType.TRUE_MIRROR);
            ActivityStackManager.getInstance().setOpenedPage(-1);
            return;
        }

        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
            // 防止锁屏状态下的自动拉起.
            MToast.show(R.string.not_support_operation_unlock_screen);
            // Clears the opened page so the blocked launch is not treated as pending.
            ActivityStackManager.getInstance().setOpenedPage(-1);
            return;
        }

        // Recorded before the permission branches, so it stays set even when the method returns to
        // wait for permission.
        ActivityStackManager.getInstance().setOpenedPackageName(packageName);
        if (activity.isVirtualMapChannel() || Config.isLHU() || !MediaProjectService.getInstance().isProjectionConnected()) {
            // 虚拟地图渠道、LHU或未连接投屏时,拉起APP前不用检测投屏权限.
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("mirror_source", packageName);
            map.put("Mirror_Thirdapp_hengshuping", LandScapeHolder.getInstance().isLandscapeApp(packageName)?"横屏":"竖屏");
            // When true mirror is unavailable, the launch either aborts with a toast (activity in
            // the background while connecting) or waits for permission. A granted request makes
            // onMediaProjectionResult call openApp again.
            if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                PXCForCar pxcForCar = PXCService.getInstance(activity).getPXCForCar();
                if (!activity.isShowing() && pxcForCar.isConnecting()) {
                    /*
                        不在前台且投屏连接中,提示切换到前台后重试
                     */
                    MToast.show(String.format(activity.getString(R.string.switch_front_and_retry),
                            activity.getString(R.string.app_name)));
                    ActivityStackManager.getInstance().setOpenedPage(-1);
                    return;
                }
                /*
                    提示请求投屏权限,允许后重新拉起APP
                 */
                MToast.show(R.string.please_allow_request_of_permission);
                activity.lightScreenAndDarkLater();
                activity.requestMediaProjection((mediaProjection, resultCode) ->
                        onMediaProjectionResult(activity, packageName, mediaProjection, resultCode));
                return;
            }
        }

        // Connected isNiProduct path, skipped on LHU builds. A missing launch intent shows a toast
        // and resets the opened page.
        PXCForCar pxcForCar = PXCService.getInstance(activity).getPXCForCar();
        if (pxcForCar.isConnecting() && pxcForCar.isNiProduct() && !Config.isLHU()) {
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (i == null) {
                CToast.show("打开app失败");
                ActivityStackManager.getInstance().setOpenedPage(-1);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent intent = PendingIntentUtil.getActivity(activity.getApplicationContext(), 0, i);
                BacKMirrorTools.Companion.stopSafeDriveOverlay();
                // Two runnables are chained: the outer one sends the intent and queues the inner
                // one for after the pause, so true mirror starts only once the activity has
                // paused. The outer one runs on the UI thread when true mirror is usable;
                // otherwise it runs only after onNiProjectionResult sees a granted result.
                Runnable useSystemNiConnectRunnable = () -> startTrueMirrorForApp(packageName);
                Runnable runnable = () -> sendIntentAndRunOnPause(intent, activity,
                        activity, useSystemNiConnectRunnable);
                if (!MediaProjectService.getInstance().canUseTrueMirror()) {
                    activity.requestMediaProjection((mediaProjection, resultCode) ->
                            onNiProjectionResult(runnable, mediaProjection, resultCode));
                } else {
                    activity.runOnUiThread(runnable);
                }
            }
        } else {
            // Default path. With no launch intent, nothing is sent and the opened page is not
            // reset here.
            Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            ActivityStackManager.getInstance().setOpenedPackageName(packageName);
            BacKMirrorTools.Companion.stopSafeDriveOverlay();
            if (i != null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent intent = PendingIntentUtil.getActivity(activity.getApplicationContext(), 0, i);
                Runnable restartMirrorForAppRunnable = () -> restartMirrorForApp(packageName);
                try {
                    L.d(TAG, "moveTaskToBack = isDataReceiving" + MediaProjectService.isDataReceiving());
                    // The mirror restart is scheduled only while connecting, via runOnEasyConnect,
                    // after the phone-operate prompt is dismissed. The intent itself is sent
                    // either way.
                    if (PXCService.getInstance(activity).getPXCForCar().isConnecting()) {
                        Runnable closePhoneOperateRunnable = () ->
                                dismissPhoneOperateAndRun(activity, restartMirrorForAppRunnable);
                        OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(closePhoneOperateRunnable);
                    }
                    intent.send(0);
                } catch (Exception e) {
                    L.e(TAG, "message = " + e.getMessage());
                    // Removes the same runnable instance handed to dismissPhoneOperateAndRun, so a
                    // failed send does not restart the mirror on the next pause.
                    activity.removeRunOnceOnPauseFinishedRunnable(restartMirrorForAppRunnable);
                }
            }
        }
    }

    /**
     * Passes 100 when LandScapeHolder lists the app as landscape and AppInfoManager reports no
     * landscape exception, otherwise 200. The analytics event carries the matching -enable or
     * -disable suffix.
     */
    public static void setOrientation(final String packageName) {
        if (!AppInfoManager.getInstance().hasLandException() &&
                LandScapeHolder.getInstance().isLandscapeApp(packageName)) {
            ChangeOrientationHandle.setOrientation(100, MainApplication.getInstance());
            MobclickAgent.onAction(NewMotion.GLOBAL_OPEN_APP, packageName + "-enable");
        } else {
            ChangeOrientationHandle.setOrientation(200, MainApplication.getInstance());
            MobclickAgent.onAction(NewMotion.GLOBAL_OPEN_APP, packageName + "-disable");
        }
    }


    /**
     * Unlike restartMirrorForApp, it sets the orientation only when split mirror is unsupported
     * and leaves any speech dialog open.
     */
    private static void startTrueMirrorForApp(String packageName) {
        if (SplitMirrorManager.getInstance().supportSplitMirror()) {
            SplitMirrorManager.getInstance().restartMirror();
        } else {
            MediaProjectService.getInstance().setTrueMirror(true);
            setOrientation(packageName);
        }
        ActivityStackManager.getInstance().setOpenedPage(-1);
    }

    /**
     * The only caller passes the same activity for both parameters. The background time is stamped
     * only if the activity is not showing at send time. On CanceledException the runnable is never
     * queued, so the mirror does not start.
     */
    private static void sendIntentAndRunOnPause(PendingIntent intent, BaseActivity activity,
                                                BaseActivity pauseActivity, Runnable runnable) {
        try {
            intent.send();
            if (!activity.isShowing()) {
                lastOpenPackageTimeInBackGround = System.currentTimeMillis();
            }
            pauseActivity.runOnceOnPauseFinished(runnable);
        } catch (PendingIntent.CanceledException e){
            L.e(TAG, e);
        }
    }

    /**
     * A denied or empty result resets the opened page and asks the user to allow permission. A
     * grant runs the launch runnable directly in this callback rather than posting it to the UI
     * thread.
     */
    private static void onNiProjectionResult(Runnable runnable, MediaProjection mediaProjection,
                                             int resultCode) {
        L.d(TAG, "startMediaProjectionService by niProduct result :" + mediaProjection +
                " code:" + resultCode);
        if (mediaProjection == null || Activity.RESULT_OK != resultCode) {
            ActivityStackManager.getInstance().setOpenedPage(-1);
            CToast.show("请允许投屏权限后重试");
        } else {
            runnable.run();
        }
    }


    /**
     * Dismisses the phone-operate prompt with false, stamps the background launch time if the
     * activity is hidden, and then defers the runnable until the pause has finished.
     */
    private static void dismissPhoneOperateAndRun(BaseActivity activity, Runnable runnable) {
        OpenAndSafeDriveAppState.getInstance().dismissOperateOnPhone(activity, false);
        if (!activity.isShowing()) {
            lastOpenPackageTimeInBackGround = System.currentTimeMillis();
        }
        activity.runOnceOnPauseFinished(runnable);
    }
}
