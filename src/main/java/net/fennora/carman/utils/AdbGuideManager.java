/*
 * Works out whether the phantom-process limits still need relaxing for the car link, relaxes them
 * with adb shell commands sent through the car connection, and stores the verdict in shared
 * preferences. The check and modify calls queue their work on one private background looper. Each
 * task sends a shell command through pxcForCar, then blocks that thread on a CountDownLatch for up
 * to 2000 ms until the reply callback counts it down. Both the check path and the modify path
 * choose between a device_config command set (API 31 and two listed devices) and a global settings
 * key (everything else). The stored flag feeds getNeedShowAdbGuide, and that result decides in
 * updateNeedShowAdbGuideSP whether to prompt the user to turn off USB debugging.
 */
package net.fennora.carman.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.CustomMadeManager;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.mirror.DialogFactory;
import net.fennora.carman.common.base.mirror.MirrorStandardDialog;
import net.fennora.carman.common.httpapi.response.CustomMadeResponse;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;

public class AdbGuideManager {
    /**
     * Every shell command goes through this object. If no reply comes, the latch wait ends after
     * 2000 ms and the default result stands.
     */
    private final PXCForCar pxcForCar;
    /**
     * The instance is built on the first getInstance call, because the JVM initializes this nested
     * class only once, when it is first used.
     */
    private static final class AdbGuideManagerHolder{
        private static final AdbGuideManager instance = new AdbGuideManager();
    }
    /**
     * Backed by a single HandlerThread, so check and modify tasks run one at a time in the order
     * posted, and the blocking latch waits never run on the caller's thread.
     */
    private final Handler handler;

    /**
     * The no-op bodies let callers override only the event they need. Both methods are invoked on
     * the handler thread, not the main thread.
     */
    public static class Callback{
        public void checkNeedModify(boolean need){}
        public void modifyFinished(){}
    }

    private AdbGuideManager() {
        pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        HandlerThread handlerThread = new HandlerThread("AdbGuideManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Field initializers run before this constructor body, so the stored preference (default
        // true) is the value that remains, not the initializer below.
        needShowAdbGuide = SpUtil.getBoolean(MainApplication.getInstance(), "sp_need_show_adb_guide",true);
    }

    public static AdbGuideManager getInstance(){
        return AdbGuideManagerHolder.instance;
    }

    /**
     * In-memory copy of the preference; it is written only through setNeedShowAdbGuide, so memory
     * and storage stay in step.
     */
    private boolean needShowAdbGuide = true;

    private void setNeedShowAdbGuide(boolean needShow) {
        this.needShowAdbGuide = needShow;
        SpUtil.put(MainApplication.getInstance(), "sp_need_show_adb_guide", this.needShowAdbGuide);
        L.d("AdbGuideManager","setNeedShowAdbGuide: " + this.needShowAdbGuide);
    }

    public boolean getNeedShowAdbGuide(){
        // The config switch overrides everything: when it is off, the result is false whatever the
        // stored flag says.
        if(!Config.supportVerifyADB()){
            return false;
        }
        // Needs API above 30. For example, on API 30 this returns false even when the stored flag
        // is true.
        boolean showAdbGuide = Build.VERSION.SDK_INT > Build.VERSION_CODES.R && needShowAdbGuide;
        L.d("AdbGuideManager","getNeedShowAdbGuide: version=" + Build.VERSION.SDK_INT + " ,need=" + showAdbGuide);
        return showAdbGuide;
    }

    public void checkNeedModifyPhantomProcess(final Callback callback){
        checkNeedModifyPhantomProcessDelayed(callback,0);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending check or modify task that has not
     * started, so only the newest request runs. A task already running is not interrupted.
     */
    private void checkNeedModifyPhantomProcessDelayed(final Callback callback, int delayMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> checkNeedModifyPhantomProcessInternal(callback), delayMillis);
    }

    private void checkNeedModifyPhantomProcessInternal(final Callback callback){
        // When VM is unsupported, neither the flag nor the callback is updated, and the callback
        // is never called.
        if(!VMBridge.getImpl().supportVM()){
            L.d("AdbGuideManager","checkNeedModifyPhantomProcess: not supportVM, return!");
            return;
        }
        boolean needModify = queryNeedModifyPhantomProcess();
        L.d("AdbGuideManager","checkNeedModifyPhantomProcess: needModify=" + needModify);
        // The flag is persisted before the callback, so a callback that reads getNeedShowAdbGuide
        // sees the new value.
        setNeedShowAdbGuide(needModify);
        if(callback != null) {
            callback.checkNeedModify(needModify);
        }
    }

    /**
     * True means modification is still needed. Each result starts as true, so a missing or late
     * reply counts as needed. Below API 31 this returns true without sending anything.
     */
    private boolean queryNeedModifyPhantomProcess() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return true;
        }
        String cmd;
        ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD shellCmd;
        AtomicBoolean result, syncDisabledResult;
        L.d("AdbGuideManager","checkNeedModifyPhantomProcessSubThread: ");
        shellCmd = new ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(MainApplication.getInstance());
        // Two-step check: the answer is false only if the max_phantom_processes dump already shows
        // 2147483647, or if the second query reports sync disabled.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S || isSpecialAndroid12Device()) {
            result = new AtomicBoolean(true);
            CountDownLatch latch = new CountDownLatch(1);
            cmd = "/system/bin/dumpsys activity settings | grep max_phantom_processes";
            shellCmd.setShellCmd(cmd, (String value) -> parseMaxPhantomProcessResult(result, latch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                // The await's return value is ignored. On timeout, result keeps its default of
                // true.
                latch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The limit has not been raised yet, so modification is needed and the second query is
            // skipped.
            if(result.get()) {
                return true;
            }
            syncDisabledResult = new AtomicBoolean(true);
            CountDownLatch syncDisabledLatch = new CountDownLatch(1);
            cmd = "/system/bin/device_config is_sync_disabled_for_tests";
            // The same command object is reconfigured and sent again. Its reply may trigger a
            // third command before syncDisabledLatch is released, and all of this must finish
            // within the single 2000 ms wait.
            shellCmd.setShellCmd(cmd, (String value) -> handleSyncDisabledResult(shellCmd, syncDisabledResult, syncDisabledLatch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                syncDisabledLatch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // For example, a reply containing "true" gives false (no change needed), while an
            // empty reply or a timeout gives true.
            return syncDisabledResult.get();
        } else {
            // Later API levels read the global setting instead: a reply containing "false" means
            // monitoring is already off, which returns false.
            result = new AtomicBoolean(true);
            CountDownLatch latch = new CountDownLatch(1);
            cmd = "settings get global settings_enable_monitor_phantom_procs";
            shellCmd.setShellCmd(cmd, (String value) -> parseMonitorPhantomProcsResult(result, latch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                latch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return result.get();
        }
    }

    private static void parseMaxPhantomProcessResult(AtomicBoolean result, CountDownLatch latch, String value) {
        // A substring match, so any grep line containing that number counts. A null or empty reply
        // keeps true, and the latch is counted down in every case.
        if(!TextUtils.isEmpty(value) && value.contains("2147483647")){
            result.set(false);
        }
        latch.countDown();
    }

    /**
     * A reply containing "Invalid command" makes this send get_sync_disabled_for_tests and treat
     * "persistent" as done. In that case only the follow-up's reply releases the latch, so if that
     * reply is lost the caller's wait expires with true.
     */
    private void handleSyncDisabledResult(ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD shellCmd, AtomicBoolean result, CountDownLatch latch, String value) {
        if (!TextUtils.isEmpty(value) && value.contains("Invalid command")) {
            String   cmd = "/system/bin/device_config get_sync_disabled_for_tests";
            shellCmd.setShellCmd(cmd, (String fallbackValue) -> {
                if (!TextUtils.isEmpty(fallbackValue) && fallbackValue.contains("persistent")) {
                    result.set(false);
                }
                latch.countDown();
            });
            pxcForCar.addSendCmdIfConnected(shellCmd);
        } else {
            if (!TextUtils.isEmpty(value) && value.contains("true")) {
                result.set(false);
            }
            latch.countDown();
        }
    }

    private static void parseMonitorPhantomProcsResult(AtomicBoolean result, CountDownLatch latch, String value) {
        if(!TextUtils.isEmpty(value) && value.contains("false")){
            result.set(false);
        }
        latch.countDown();
    }

    /**
     * Also cancels pending tasks, including a delayed check still waiting to run.
     */
    public void modifyPhantomProcess(final Callback callback){
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> modifyPhantomProcessInternal(callback));
    }

    private void modifyPhantomProcessInternal(final Callback callback){
        modifyPhantomProcessSubThread();
        L.d("AdbGuideManager","modifyPhantomProcess: finish");
        if(callback != null) {
            callback.modifyFinished();
        }
    }

    /**
     * Below API 31 nothing is sent, but modifyPhantomProcessInternal still fires modifyFinished.
     */
    private void modifyPhantomProcessSubThread() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        L.d("AdbGuideManager","modifyPhantomProcessSubThread: ");
        ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD shellCmd = new ECP_P2C_REQUEST_EXEC_ADB_SHELL_CMD(MainApplication.getInstance());
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S || isSpecialAndroid12Device()) {
            CountDownLatch maxProcessesLatch = new CountDownLatch(1);
            // Writes the same value that parseMaxPhantomProcessResult looks for, so the next check
            // passes its first step.
            String cmd = "/system/bin/device_config put activity_manager max_phantom_processes 2147483647";
            shellCmd.setShellCmd(cmd, (value) ->  countDownOnResult(maxProcessesLatch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                maxProcessesLatch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CountDownLatch syncDisabledLatch = new CountDownLatch(1);
            // Sets sync-disabled to persistent, which is the text the fallback check expects. The
            // two waits run one after another, so this branch can block for about 4000 ms.
            cmd = "/system/bin/device_config set_sync_disabled_for_tests persistent";
            shellCmd.setShellCmd(cmd, (value) -> countDownOnModifyResult(syncDisabledLatch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                syncDisabledLatch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            CountDownLatch latch = new CountDownLatch(1);
            // Turns the monitoring setting off; the check path reads this back as "false".
            String cmd = "settings put global settings_enable_monitor_phantom_procs false";
            shellCmd.setShellCmd(cmd, (value) -> countDownOnSettingResult(latch, value));
            pxcForCar.addSendCmdIfConnected(shellCmd);
            try {
                latch.await(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reply text is ignored; this only ends the wait. The three countDown helpers behave the
     * same.
     */
    private static void countDownOnResult(CountDownLatch latch, String value) {
        latch.countDown();
    }

    private static void countDownOnSettingResult(CountDownLatch latch, String value) {
        latch.countDown();
    }

    private static void countDownOnModifyResult(CountDownLatch latch, String value) {
        latch.countDown();
    }

    /**
     * All three values (manufacturer, brand and model) must match exactly, case-sensitive.
     * Matching devices take the API 31 command set whatever their SDK level.
     */
    private boolean isSpecialAndroid12Device(){
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        int sdkVersion = Build.VERSION.SDK_INT;
        // 只对这些手机有兼容动作
        boolean needBeAndroid12 =
                (TextUtils.equals(manufacturer, "OnePlus") && TextUtils.equals(brand, "OnePlus") && TextUtils.equals(model, "MT2110")) ||
                (TextUtils.equals(manufacturer, "realme") && TextUtils.equals(brand, "realme") && TextUtils.equals(model, "RMX3366"));
        if(needBeAndroid12) {
            L.d("AdbGuideManager", "needBeAndroid12: " + needBeAndroid12 + " ,manufacture=" + manufacturer + " ,brand=" + brand + " ,model=" + model + " ,sdkVersion=" + sdkVersion);
        }
        return needBeAndroid12;
    }

    /**
     * Prompt created by updateNeedShowAdbGuideSP. Keeping it lets repeated calls skip a second
     * copy and lets dismissDialog close it.
     */
    private MirrorStandardDialog dialog;

    public void dismissDialog(){
        // ADB_ENABLED is read with a default of 0, and any value above 0 counts as on. While
        // debugging is still on, the prompt stays up.
        int adbEnable = Settings.Global.getInt(MainApplication.getInstance().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        boolean enabled = adbEnable > 0;
        if(enabled){
            return;
        }
        if(dialog != null){
            if(dialog.isShowing()) {
                // The reference is cleared only when the dialog was showing; a dialog that is not
                // showing keeps its reference.
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    public void updateNeedShowAdbGuideSP(int transportType) {
        L.d("AdbGuideManager","updateNeedShowAdbGuideSP: transportType="+transportType);
        // Only transportType 0 acts; any other value is just logged.
        if(transportType == 0){
            boolean bd31Channel = Config.isSdk() || ChannelUtil.isJSBD30Channel() || ChannelUtil.isJSBD28Channel();
            // The prompt appears when the guide is not needed and the channel is the SDK or one of
            // the two listed channels; otherwise the check and modify chain runs.
            if(!getNeedShowAdbGuide() && bd31Channel){
                if(dialog != null && dialog.isShowing()){
                    return;
                }
                dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(null);
                    dialog.setContent("为了您的隐私安全和互联体验，请关闭手机USB调试模式");
                    dialog.setCanceledOnTouchOutside(false);
                    // Back and outside touches cannot close it, and the auto-dismiss on projection
                    // or PXC connect is off too, so only its buttons close it.
                    dialog.setCancelable(false);
                    dialog.setDismissOnProjectionConnected(false);
                    dialog.setDismissOnPXCConnected(false);
                    dialog.setEnterText("去关闭");
                    dialog.setCancelText("跳过");
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            startDevelopmentActivity();
                        }
                    });
                    dialog.show();
                }
            }else{
                // The custom-made config is fetched first. Its response only triggers the check
                // and is not read.
                CustomMadeManager.get().getCustomMade(this::checkNeedModifyOnCustomMade);
            }
        }
    }

    /**
     * After a 2000 ms delay this checks. If needed, it modifies, and once that finishes it
     * re-checks with no callback so the stored flag reflects the new state. Each step goes through
     * the same handler, so a newer check or modify request cancels any step still pending.
     */
    private void checkNeedModifyOnCustomMade(CustomMadeResponse response){
        getInstance().checkNeedModifyPhantomProcessDelayed(new Callback(){
            @Override
            public void checkNeedModify(boolean need) {
                if(need){
                    AdbGuideManager.getInstance().modifyPhantomProcess(new Callback(){
                        @Override
                        public void modifyFinished() {
                            AdbGuideManager.getInstance().checkNeedModifyPhantomProcess(null);
                        }
                    });
                }
            }
        },2000);
    }

    /**
     * Tries three intents in order, moving on only when startActivity throws. NEW_TASK is needed
     * because the start comes from the application context. A failure of the last intent is only
     * logged.
     */
    private void startDevelopmentActivity() {
        L.d("AdbGuideManager","startDevelopmentActivity: ");
        Context appCtx = MainApplication.getInstance();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appCtx.startActivity(intent);
        } catch (Exception e) {
            try {
                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                Intent i = new Intent();
                i.setComponent(componentName);
                i.setAction("android.intent.action.View");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appCtx.startActivity(i);
            } catch (Exception e2) {
                try {
                    Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCtx.startActivity(intent);
                } catch (Exception e3) {
                    L.d("AdbGuideManager","startDevelopmentActivity: " + e3.getMessage());
                }
            }
        }
    }

}
