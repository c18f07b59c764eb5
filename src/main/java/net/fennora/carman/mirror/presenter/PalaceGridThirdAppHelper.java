package net.fennora.carman.mirror.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.config.KeyConfig;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.SpUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The third-party apps of a home grid: apps installed on or removed from the phone, and the head
 * unit's link states (an NI head unit's mirror of the phone's apps coming up or going down), each
 * told to the grid on the main thread.
 */
public class PalaceGridThirdAppHelper {
    private static final String TAG = "PalaceGridThirdAppHelper";
    /** An NI head unit has been connected on this phone. */
    private static final String SP_NI_RECORD = "ni_connected_record";
    private static final int[] PXC_STATES = {PxcFrame.C2P_STATE_NI_MIRROR_ON, PxcFrame.C2P_STATE_NI_MIRROR_OFF};
    private static final CopyOnWriteArrayList<PalaceGridThirdAppHelper> HELPERS = new CopyOnWriteArrayList<>();
    private static volatile int lastState;

    public interface OnActionListener {
        void onInsertAppInfo(List<AppInfo> list);

        void onDeleteAppInfo(List<AppInfo> list);

        /** A link state of the head unit, e.g. 65552 (its mirror of the phone's apps is up). */
        void onReceivePxcState(int cmd);
    }

    private final Context context;
    private volatile OnActionListener listener;
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Uri data = intent.getData();
            OnActionListener l = listener;
            if (data == null || l == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
            String pkg = data.getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                AppInfo app = AppCommonUtils.isAppExist(pkg, ctx) ? AppCommonUtils.getAppInfoFromPackageName(ctx, pkg) : null;
                if (app != null) l.onInsertAppInfo(Collections.singletonList(app));
            } else {
                AppInfo app = new AppInfo();
                app.setPackage_name(pkg);
                l.onDeleteAppInfo(Collections.singletonList(app));
            }
        }
    };

    public PalaceGridThirdAppHelper(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public void onCreate(OnActionListener l) {
        listener = l;
        HELPERS.addIfAbsent(this);
        PXCService service = PXCService.getInstance(context);
        for (int cmd : PXC_STATES) service.setFrameHandler(cmd, PalaceGridThirdAppHelper::onStateFrame);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(packageReceiver, filter);
        }
    }

    public void onDestroy() {
        if (!HELPERS.remove(this)) return;
        listener = null;
        try {
            context.unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException e) {
            L.d(TAG, "receiver was gone: " + e.getMessage());
        }
    }

    /** A state frame (link thread): remembers an NI head unit, then tells every grid. */
    private static void onStateFrame(PxcFrame frame) {
        MainApplication app = MainApplication.getInstance();
        if (PXCService.getInstance(app).getPXCForCar().isNiProduct()) SpUtil.put(app, SP_NI_RECORD, true);
        L.d(TAG, "pxc state " + frame.cmd);
        CBThreadPoolExecutor.runOnMainThread(() -> {
            lastState = frame.cmd;
            for (PalaceGridThirdAppHelper helper : HELPERS) {
                OnActionListener l = helper.listener;
                if (l != null) l.onReceivePxcState(frame.cmd);
            }
        });
    }

    /**
     * Whether the grid on this screen shows the phone's apps: on the phone while the linked NI
     * head unit mirrors them; on the car while it shows the phone's mirrored screen.
     */
    public static boolean supportDisplayThirdApp(Context ctx) {
        PXCForCar car = PXCService.getInstance(ctx).getPXCForCar();
        if (!supportThirdApp()) return false;
        if (ctx instanceof Activity) {
            return car.isConnecting() && lastState == PxcFrame.C2P_STATE_NI_MIRROR_ON && isNiConnectedRecord();
        }
        return car.supportScreenMirroring();
    }

    /** The SDK mirrors third-party apps to the car. */
    public static boolean supportThirdApp() {
        return KeyConfig.sdkConfig().supportScreenMirror();
    }

    public static boolean isNiConnectedRecord() {
        return SpUtil.getBoolean(MainApplication.getInstance(), SP_NI_RECORD, false);
    }
}
