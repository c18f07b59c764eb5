/*
 * Declares the operations a manager for the EC link exposes to the app: setup through preInit and
 * init, connecting to a device by a string or a BLE identifier, starting and stopping PXC and
 * mirroring, navigation and route requests, permission requests made from a host activity, and
 * registration of toast, dialog, action, auth, status, data, track-state and moto-auth callbacks.
 * Several methods share names and parameter types with Application callbacks, so a host can
 * forward those callbacks to it. Only the signatures are given here; any required order of calls
 * is left to the implementation.
 */
package net.fennora.carman.ec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.common.base.WifiDirectConnectHelper;
import net.fennora.carman.config.EcConfig;
import net.fennora.carman.config.ThirdKeyConfig;
import net.fennora.carman.ecsdk.inter.EcInitCallback;
import net.fennora.carman.theme.CustomThemeConfig;
import net.fennora.carman.utils.BleConnectHelper;

interface IEcManager {

    void preInit(Application application, String partnerCode);
    /**
     * The preInit overloads differ only in the setup data they take: a partner code alone, a
     * partner code with an EcConfig, or a ThirdKeyConfig with a CustomThemeConfig.
     */
    void preInit(Application application, String partnerCode, EcConfig config);
    void preInit(Application application, ThirdKeyConfig thirdKeyConfig, CustomThemeConfig themeConfig);

    void setPrintLog(boolean isPrintLog);
    void setPrintPxsjLog(boolean isPrintPxsjLog);

    void init();
    void init(EcInitCallback callback);

    /**
     * 主动连接
     *
     * @param listener 连接状态情况回调
     */
    void connectDevice(String device, WifiDirectConnectHelper.OnQrConnectResultListener listener);
    /**
     * Same as the two-argument form but with an explicit timeout; this signature does not fix its
     * unit.
     */
    void connectDevice(String device, WifiDirectConnectHelper.OnQrConnectResultListener listener, int timeout);

    /**
     * 连接BLE设备
     */
    void connectDeviceByBle(String ble, BleConnectHelper.OnConnectResultListener listener);

    /**
     * Takes the caller's Intent as sourceIntent alongside the activity to start from.
     */
    void toEcActivity(Activity activity, Intent sourceIntent);

    /**
     * 重连易联
     */
    void reconnectedEc(EcReconnectCallback callback, int reconnectReason);

    void setEcToastCallback(EcToastCallback callback);
    void setEcDialogCallback(EcDialogCallback callback);
    void setEcActionCallback(EcActionCallback callback);
    void setEcAuthCallback(EcAuthCallback callback);
    void setEcStatusCallback(EcStatusCallback callback);
    void setEcDataCallback(EcDataCallback callback);
    void setEcTrackStateCallback(EcTrackStateCallback callback);
    /**
     * 摩托车机鉴权回调
     */
    void setMotoAuthCallBack(EcMotoAuthCallBack authCallBack);

    void sendPhoneSignal(int level, int max);

    /**
     * 获取易连连接状态
     */
    int getEcStatus();

    /**
     * 获取Mirror 是否连接
     *
     * @return true : 连接  false: 未连接
     */
    boolean isProjectionConnected();

    /**
     * 获取PXC 是否连接
     *
     * @return true : 连接  false: 未连接
     */
    boolean isPxcConnected();

    /**
     * 断开易联
     */
    void disconnectEc();

    /**
     * start 易连
     */
    void startPXC();
    /**
     * Variant of startPXC that takes a delay as a long; stopPXC and stopMirror end the two
     * sessions separately.
     */
    void startPXC(long delayed);
    void stopPXC();
    void stopMirror();


    /**
     * 是否是导航状态
     */
    boolean isOnNavigation();

    /**
     * 停止导航
     */
    void stopNavigation();

    /**
     * 请求计算路线
     * @param clientActivity 启动导航界面传入 Activity
     * @param navigationUri  导航消息体
     */
    void planRoute(Activity clientActivity, Uri navigationUri);

    /**
     * 设置是否允许投屏
     *
     * @param isAllow 是否允许
     */
    void setAllowMirror(boolean isAllow);
    boolean isAllowMirror();

    /**
     * 请求投屏
     *
     * @param activity host 宿主 activity
     */
    void requestMirrorProjection(FragmentActivity activity);
    /**
     * 请求打开悬浮窗设置
     *
     * @param activity host 宿主
     * @param callback 回调
     */
    void requestAlertWindowPermission(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback callback);


    /**
     * 请求忽略电池优化
     * @param activity          传主fragmentActivity
     * @param requestCallback   回调
     */
    void requestIgnoreBatteryOptimization(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback requestCallback);

    /**
     * 开始获取一次定位数据
     */
    void startLbsOnce();
    /**
     * These hooks share the names and parameter types of Application callbacks
     * (onConfigurationChanged, onLowMemory, onTerminate, onTrimMemory, attachBaseContext), so a
     * host can forward them directly.
     */
    void onConfigurationChanged(Configuration newConfig);
    void onLowMemory();

    void onDestroy();

    void onTerminate();
    /**
     * 内存回收等级回调
     *
     * @param level int
     */
    void onTrimMemory(int level);

    void attachBaseContext(Context base);

    /**
     * The two answers to an auth request; each identifies the requester by package name and nick.
     */
    void authAgree(String pkg, String nick);
    void authRefuse(String pkg, String nick);
}
