/*
 * Holds the single library instance the host drives. init builds the sub-managers, routes frame
 * codes to them on the shared PXCService, sets itself as link listener and starts the link, speech
 * engine and install receiver; onDestroy takes these down again. Link events arrive off the main
 * thread and are passed to the host's callbacks on the main thread, each callback read from its
 * volatile field when the posted task runs. Car permission requests are sent to EcActionCallback
 * by command code. init and onDestroy are synchronized and guarded by mInit, so repeated calls do
 * nothing.
 */
package net.fennora.carman.ec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.WifiDirectConnectHelper;
import net.fennora.carman.config.EcConfig;
import net.fennora.carman.config.KeyConfig;
import net.fennora.carman.config.ThirdKeyConfig;
import net.fennora.carman.ec.bluetooth.BluetoothConnectManager;
import net.fennora.carman.ec.music.MusicControlManager;
import net.fennora.carman.ec.protocol.CustomProtocolManager;
import net.fennora.carman.ec.settings.EcSettings;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;
import net.fennora.carman.ecsdk.inter.EcInitCallback;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_BACKGROUND_RUNNING_RESULT;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_NAVI_STATUS;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_PHONE_SIGNAL;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.utils.EasyConnectListenerForVoice;
import net.fennora.carman.theme.CustomThemeConfig;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.carman.utils.BleConnectHelper;
import net.fennora.carman.utils.L;

import java.util.function.Consumer;

/**
 * The library's facade: the car link, its callbacks and the sub-managers. Every callback to the
 * host is delivered on the main thread.
 */
public class EcManager implements IEcManager, PXCService.LinkListener {
    private static final String TAG = "EcManager";
    /**
     * Created eagerly; the static sub-manager getters below return null until init() first runs.
     */
    private static final EcManager INSTANCE = new EcManager();

    /**
     * True from the end of a full init() until onDestroy(); read and written only inside those two
     * synchronized methods.
     */
    private boolean mInit;
    private BluetoothConnectManager mBluetoothConnectManager;
    private CustomProtocolManager mCustomProtocolManager;
    private EcSettings mEcSettings;
    private MusicControlManager mMusicControlManager;
    private TwinSpaceManager mTwinSpaceManager;

    /**
     * Volatile so that a callback set on any thread is seen by the main-thread tasks that read it.
     */
    private volatile EcToastCallback mToastCallback;
    private volatile EcActionCallback mActionCallback;
    private volatile EcAuthCallback mAuthCallback;
    private volatile EcStatusCallback mStatusCallback;
    private volatile EcDataCallback mDataCallback;
    /**
     * Checked only by requestMirrorProjection; mirroring is allowed by default.
     */
    private boolean mAllowMirror = true;
    /** The route navigated, or null. */
    private volatile RouteSelectDriverData mNavigation;

    public static EcManager getManager() {
        return INSTANCE;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static BluetoothConnectManager getBluetoothConnectManager() {
        return INSTANCE.mBluetoothConnectManager;
    }

    public static CustomProtocolManager getCustomProtocolManager() {
        return INSTANCE.mCustomProtocolManager;
    }

    public static EcSettings getEcSettings() {
        return INSTANCE.mEcSettings;
    }

    public static MusicControlManager getMusicControlManager() {
        return INSTANCE.mMusicControlManager;
    }

    public static TwinSpaceManager getTwinSpaceManager() {
        return INSTANCE.mTwinSpaceManager;
    }

    /**
     * Looks the service up on each call instead of caching it.
     */
    private PXCService pxc() {
        return PXCService.getInstance(MainApplication.getInstance());
    }

    @Override
    public void preInit(Application application, String partnerCode) {
        L.d(TAG, "preInit " + partnerCode);
    }

    @Override
    public void preInit(Application application, String partnerCode, EcConfig config) {
        preInit(application, partnerCode);
    }

    @Override
    public void preInit(Application application, ThirdKeyConfig thirdKeyConfig, CustomThemeConfig themeConfig) {
        L.d(TAG, "preInit with key config");
        // A null config makes KeyConfig fall back to a default ThirdKeyConfig.
        KeyConfig.setSdkConfig(thirdKeyConfig);
    }

    @Override
    public void setPrintLog(boolean isPrintLog) {
        L.setPrintLog(isPrintLog);
    }

    @Override
    public void setPrintPxsjLog(boolean isPrintPxsjLog) {
        L.setPrintLog(isPrintPxsjLog);
    }

    /** Idempotent; works again after onDestroy(). */
    @Override
    public synchronized void init() {
        // A second call returns at once, so handlers and receivers are not registered twice.
        if (mInit) return;
        L.d(TAG, "init " + getVersion());
        PXCService service = pxc();
        mCustomProtocolManager = new CustomProtocolManager(service.getPXCForCar());
        service.setFrameHandler(PxcFrame.C2P_CUSTOM_DATA, mCustomProtocolManager::onReceive);
        CarScreenLink.init(service);
        PhoneToolsLink.init(service);
        mEcSettings = new EcSettings(service);
        // Every code from C2P_REQUEST_ALERT_WINDOW to C2P_OPEN_LOCAL_MUSIC_FOREGROUND, both
        // included, goes to onCarRequest; codes in that range without a case there are only
        // logged.
        for (int cmd = PxcFrame.C2P_REQUEST_ALERT_WINDOW; cmd <= PxcFrame.C2P_OPEN_LOCAL_MUSIC_FOREGROUND; cmd++) {
            service.setFrameHandler(cmd, this::onCarRequest);
        }
        mMusicControlManager = new MusicControlManager(MainApplication.getInstance(), service.getPXCForCar());
        mTwinSpaceManager = new TwinSpaceManager();
        // Each command the twin-space manager lists is routed to it.
        for (int cmd : TwinSpaceManager.CAR_COMMANDS) service.setFrameHandler(cmd, mTwinSpaceManager::onCarFrame);
        mBluetoothConnectManager = new BluetoothConnectManager();
        mBluetoothConnectManager.init();
        // The listener is set before start() so the first link events reach this instance.
        service.setLinkListener(this);
        service.start();
        EngineManager.start(MainApplication.getInstance());
        InstallAppBroadcastReceiver.register(MainApplication.getInstance());
        // Set last, so the flag becomes true only after every step above has finished; an
        // exception partway leaves it false.
        mInit = true;
    }

    @Override
    public void init(EcInitCallback callback) {
        init();
        // After init() returns, the result is always reported as success, posted to the main
        // thread; a null callback is skipped.
        if (callback != null) CBThreadPoolExecutor.runOnMainThread(() -> callback.onInitResult(true));
    }

    @Override
    public void connectDevice(String device, WifiDirectConnectHelper.OnQrConnectResultListener listener) {
        connectDevice(device, listener, PXCService.DEFAULT_TIMEOUT);
    }

    /** timeout in milliseconds */
    @Override
    public void connectDevice(String device, WifiDirectConnectHelper.OnQrConnectResultListener listener, int timeout) {
        // The Wi-Fi Direct helper makes the connection and reports to the listener.
        WifiDirectConnectHelper.getInstance(MainApplication.getInstance()).connect(device, listener, timeout);
    }

    @Override
    public void connectDeviceByBle(String ble, BleConnectHelper.OnConnectResultListener listener) {
        BleConnectHelper.connect(ble, listener);
    }

    @Override
    public void toEcActivity(Activity activity, Intent sourceIntent) {
        // An explicit EcActivity intent that takes over the source intent's action, data and
        // extras, so whatever opened the host is passed on; a null source gives a plain launch.
        Intent intent = new Intent(activity, EcActivity.class);
        if (sourceIntent != null) {
            intent.setAction(sourceIntent.getAction());
            intent.setData(sourceIntent.getData());
            if (sourceIntent.getExtras() != null) intent.putExtras(sourceIntent.getExtras());
        }
        activity.startActivity(intent);
    }

    /** The callback hears of a failed reconnect only. */
    @Override
    public void reconnectedEc(EcReconnectCallback callback, int reconnectReason) {
        L.d(TAG, "reconnectedEc reason " + reconnectReason);
        // When already connected, nothing happens and the callback is never called.
        if (isPxcConnected()) return;
        pxc().reconnect(PXCService.DEFAULT_TIMEOUT, new PXCService.ConnectListener() {
            @Override
            public void onSuccess() {
                L.d(TAG, "reconnected");
            }

            @Override
            public void onError(int code, String message) {
                // The message is dropped: only the error code is passed on, and a null callback is
                // skipped.
                if (callback != null) callback.onReconnectResult(code);
            }
        });
    }

    /**
     * Each setter replaces the previous callback; null stops that kind of delivery, since every
     * dispatch checks for null.
     */
    @Override
    public void setEcToastCallback(EcToastCallback callback) {
        mToastCallback = callback;
    }

    @Override
    public void setEcDialogCallback(EcDialogCallback callback) {
    }

    @Override
    public void setEcActionCallback(EcActionCallback callback) {
        mActionCallback = callback;
    }

    @Override
    public void setEcAuthCallback(EcAuthCallback callback) {
        mAuthCallback = callback;
    }

    @Override
    public void setEcStatusCallback(EcStatusCallback callback) {
        mStatusCallback = callback;
    }

    @Override
    public void setEcDataCallback(EcDataCallback callback) {
        mDataCallback = callback;
    }

    @Override
    public void setEcTrackStateCallback(EcTrackStateCallback callback) {
    }

    @Override
    public void setMotoAuthCallBack(EcMotoAuthCallBack authCallBack) {
    }

    @Override
    public void sendPhoneSignal(int level, int max) {
        pxc().getPXCForCar().addSendCmdIfConnected(new ECP_P2C_PHONE_SIGNAL(MainApplication.getInstance(), level, max));
    }

    @Override
    public int getEcStatus() {
        return pxc().getPXCForCar().getStatus();
    }

    @Override
    public boolean isProjectionConnected() {
        return MediaProjectService.getInstance().isProjectionConnected();
    }

    @Override
    public boolean isPxcConnected() {
        // Connected here means the car link's isConnecting() is true; reconnectedEc and
        // requestMirrorProjection use the same test.
        return pxc().getPXCForCar().isConnecting();
    }

    @Override
    public void disconnectEc() {
        pxc().disconnect();
    }

    @Override
    public void startPXC() {
        pxc().start();
    }

    @Override
    public void startPXC(long delayed) {
        // The start is posted to the main thread after the given delay.
        CBThreadPoolExecutor.runOnMainThread(this::startPXC, delayed);
    }

    @Override
    public void stopPXC() {
        pxc().stop();
    }

    @Override
    public void stopMirror() {
        L.d(TAG, "stopMirror");
        MediaProjectService.getInstance().stopMirror();
    }

    @Override
    public boolean isOnNavigation() {
        // Navigation state is only whether a route is held: startNavigation sets it and
        // stopNavigation clears it.
        return mNavigation != null;
    }

    /** Navigation on the route: the car is told. */
    public void startNavigation(RouteSelectDriverData route) {
        L.d(TAG, "startNavigation to " + route.getAddress());
        // The route is stored whatever the link state.
        mNavigation = route;
        pxc().getPXCForCar().addSendCmdIfConnected(new ECP_P2C_NAVI_STATUS(MainApplication.getInstance(), route));
    }

    @Override
    public void stopNavigation() {
        L.d(TAG, "stopNavigation");
        // With no route held, nothing is sent, so repeated stops send the command once.
        if (mNavigation == null) return;
        mNavigation = null;
        // Sends the same status command as startNavigation, with a null route.
        pxc().getPXCForCar().addSendCmdIfConnected(new ECP_P2C_NAVI_STATUS(MainApplication.getInstance(), null));
    }

    /** Opens the phone's map on the route from here to the geo URI's point (geo://lat,lng?q=name). */
    @Override
    public void planRoute(Activity clientActivity, Uri navigationUri) {
        L.d(TAG, "planRoute " + navigationUri);
        // MapSwitchManager plans the route with the host's activity.
        MapSwitchManager.get().planRoute(clientActivity, navigationUri);
    }

    @Override
    public void setAllowMirror(boolean isAllow) {
        mAllowMirror = isAllow;
    }

    @Override
    public boolean isAllowMirror() {
        return mAllowMirror;
    }

    @Override
    public void requestMirrorProjection(FragmentActivity activity) {
        L.d(TAG, "requestMirrorProjection allowed " + mAllowMirror);
        // When mirroring is not allowed, the request ends with no toast.
        if (!mAllowMirror) return;
        if (!isPxcConnected()) {
            // Without a link, the host's toast callback, if set, shows the not-linked text, and no
            // consent is asked.
            showToast(MainApplication.getInstance().getString(R.string.mirror_not_linked));
            return;
        }
        // the consent's outcome also reaches EcActionCallback.onHandleMediaProjectionPermission
        ProjectionPermission.requestMediaProjection(activity, new ProjectionPermission.MediaProjectionRequestCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // The consent's result code and data go straight to startMirror.
                MediaProjectService.getInstance().startMirror(resultCode, data);
            }

            @Override
            public void onError(String message) {
                L.d(TAG, "no mirror: " + message);
            }
        });
    }

    @Override
    public void requestAlertWindowPermission(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback callback) {
        L.d(TAG, "requestAlertWindowPermission");
        // Both permission requests go straight to ProjectionPermission; the result reaches only
        // the given callback.
        ProjectionPermission.requestAlertWindow(activity, callback);
    }

    @Override
    public void requestIgnoreBatteryOptimization(FragmentActivity activity, ProjectionPermission.PermissionRequestCallback requestCallback) {
        L.d(TAG, "requestIgnoreBatteryOptimization");
        ProjectionPermission.requestIgnoreBatteryOptimization(activity, requestCallback);
    }

    @Override
    public void startLbsOnce() {
        L.d(TAG, "startLbsOnce");
        // one fix: the listener leaves after it, the fix stays the proxy's current location
        LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo info) {
                LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                L.d(TAG, "lbs once: " + info.latitude + "," + info.longitude);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ThemeManager.get().onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
    }

    /** Tears the link and the sub-managers down; init() starts them again. */
    @Override
    public synchronized void onDestroy() {
        // Does nothing unless init() has run, so a second call, or a call before init, is ignored.
        if (!mInit) return;
        L.d(TAG, "onDestroy");
        mBluetoothConnectManager.release();
        mMusicControlManager.release();
        mTwinSpaceManager.release();
        PhoneToolsLink.release();
        InstallAppBroadcastReceiver.unregister(MainApplication.getInstance());
        EngineManager.stop();
        PXCService service = pxc();
        service.stop();
        // Cleared after stop(), so no later link event reaches this instance.
        service.setLinkListener(null);
        // Reset so the next init() builds every manager and registers its handlers again.
        mInit = false;
    }

    @Override
    public void onTerminate() {
        onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void attachBaseContext(Context base) {
    }

    /** The prompt answers with (huName, huid), in that order. */
    @Override
    public void authAgree(String pkg, String nick) {
        pxc().authAgree(pkg, nick);
    }

    @Override
    public void authRefuse(String pkg, String nick) {
        pxc().authRefuse(pkg, nick);
    }

    // ---- the link's events ----

    @Override
    public boolean onVerifyAuth(String huName, String huid) {
        // Read once, so the null check and the posted call use the same callback even if the host
        // replaces it in between.
        EcAuthCallback callback = mAuthCallback;
        // False when no host callback is set; true as soon as the prompt is posted, before the
        // host answers through authAgree or authRefuse.
        if (callback == null) return false;
        CBThreadPoolExecutor.runOnMainThread(() ->
                callback.onVerifyAuth(ActivityStackManager.getInstance().getTopActivity(), huName, huid));
        return true;
    }

    @Override
    public void onConnected(PXCForCar car) {
        // Car details are read on the link thread before posting, so the main-thread callbacks get
        // this connection's values.
        String huid = car.getHuid();
        int type = car.getConnectType();
        String name = car.getCarName();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            EcDataCallback callback = mDataCallback;
            if (callback == null) return;
            // The three callbacks fire in this order: huid, connect type, name; none fire without
            // a callback.
            callback.onReceiveCarHuid(huid);
            callback.onReceiveConnectType(type);
            callback.onReceiveCarName(name);
        });
        // The connected status goes through onStatusChanged, so the car screen, voice listener and
        // host status callback all hear it.
        onStatusChanged(PXCForCar.STATUS_CONNECTED);
        // Then the car screen applies the client info, the phone tools take the car, and the
        // settings send their net-link message.
        CarScreenLink.onConnected(pxc(), car);
        PhoneToolsLink.onConnected(car);
        mEcSettings.sendNetLinkService();
    }

    @Override
    public void onStatusChanged(int status) {
        // On disconnect, mirroring stops on the calling thread, before the main-thread notices
        // below.
        if (status == PXCForCar.STATUS_DISCONNECTED) MediaProjectService.getInstance().stopMirror();
        CBThreadPoolExecutor.runOnMainThread(() -> {
            // Order inside the one main-thread task: the car screen (which releases the virtual
            // screen on disconnect), the voice listener, then the host.
            CarScreenLink.onStatusChanged(status);
            EasyConnectListenerForVoice.getInstance().onEcStatusChanged(status);
            EcStatusCallback callback = mStatusCallback;
            if (callback != null) callback.onStatusChanged(status);
        });
    }

    @Override
    public void onFrame(PxcFrame frame) {
        // Other frames delivered here are only logged.
        L.d(TAG, "unhandled frame " + frame.cmd);
    }

    // ---- the head unit's requests to the app (EcActionCallback) ----

    /** Calls the host's EcActionCallback, if any, on the main thread. */
    void dispatchAction(Consumer<EcActionCallback> call) {
        // The callback is read when the task runs on the main thread, so one set after posting is
        // used.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            EcActionCallback callback = mActionCallback;
            if (callback != null) call.accept(callback);
        });
    }

    private void onCarRequest(PxcFrame frame) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            EcActionCallback cb = mActionCallback;
            // The top activity is looked up when the task runs, not when the frame arrived.
            Activity top = ActivityStackManager.getInstance().getTopActivity();
            L.d(TAG, "car request " + frame.cmd + (cb == null ? ", no callback" : ""));
            // The background-running request is answered even with no callback: the reply is false
            // then, otherwise the host's return value.
            if (frame.cmd == PxcFrame.C2P_REQUEST_BACKGROUND_RUNNING) {
                boolean prompted = cb != null && cb.onReceiveRequestBackgroundRunningPermission(top);
                pxc().getPXCForCar().addSendCmdIfConnected(new ECP_P2C_BACKGROUND_RUNNING_RESULT(MainApplication.getInstance(), prompted));
            }
            // Every other request is dropped, after logging, when no callback is set.
            if (cb == null) return;
            // Background running has no case and falls to default, since it was handled above.
            switch (frame.cmd) {
                case PxcFrame.C2P_REQUEST_ALERT_WINDOW: cb.onReceiveRequestAlertPermission(top); break;
                case PxcFrame.C2P_REQUEST_MEDIA_PROJECTION: cb.onReceiveRequestMediaProjection(top); break;
                case PxcFrame.C2P_REQUEST_BACKGROUND_LOCATION: cb.onReceiveRequestBackgroundLocation(top); break;
                case PxcFrame.C2P_REQUEST_IGNORE_BATTERY: cb.onReceiveRequestIgnoreBatteryOptimization(top); break;
                case PxcFrame.C2P_REQUEST_READ_STORAGE: cb.onReceiveRequestReadExternalStoragePermission(top); break;
                case PxcFrame.C2P_TRUE_MIRROR_FOREGROUND: cb.onReceiveTrueMirrorSwitchForeground(top); break;
                case PxcFrame.C2P_OPEN_NAVI_FOREGROUND: cb.onReceiveOpenNaviSwitchForeground(top); break;
                case PxcFrame.C2P_OPEN_LOCAL_MUSIC_FOREGROUND: cb.onReceiveOpenLocalMusicSwitchForeground(top); break;
                default: break;
            }
        });
    }

    private void showToast(String msg) {
        // The text goes to the host's toast callback, not to CToast; nothing is shown when none is
        // set.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            EcToastCallback callback = mToastCallback;
            if (callback != null) callback.showEcToast(msg);
        });
    }
}
