/*
 * Routes voice-engine app commands either to the head unit's own pages or to installed third-party
 * apps. onInit pushes the local app list to the engine (syncAppInfoToEngine) and builds the
 * appNames array, which receiveCarPage registers when page 0 is reported; install, remove,
 * card-reset and refresh callbacks rebuild these lists. Wake-word text reaches mvwSuccess and
 * in-dialog results reach processInterceptorInDialog, and both test the fixed phrase patterns
 * before anything else. Engine searches go through doSearch, whose result items carry an Integer
 * page id or a String package name, and openApp and exitApp dispatch on that type. Third-party
 * launches are wrapped in a DialogTips handed to OpenAndSafeDriveAppState.
 */
package net.fennora.carman.thirdapp.present;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.mirror.MirrorBasePresentation;
import net.fennora.carman.common.inter.OnCardResetListener;
import net.fennora.carman.common.utils.PersonalInfoChangeManager;
import net.fennora.carman.sdk_communication.FennoRaRVHelper;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.speech.IProcessInterceptor;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.speech.inter.TxzBusiness;
import net.fennora.carman.speech.presenter.VoicePresenter;
import net.fennora.carman.speech.txz.TxzBizDefault;
import net.fennora.carman.speech.txz.TxzShowingObject;
import net.fennora.carman.speech.txz.tmp.ITmpAppInfoSearchListener;
import net.fennora.carman.speech.txz.tmp.ITmpCancelableTask;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppItem;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppItemInfo;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppSearchRequest;
import net.fennora.carman.speech.txz.tmp.ITmpDataAppSearchResult;
import net.fennora.carman.speech.txz.tmp.ITmpIAppManager;
import net.fennora.carman.speech.txz.tools.TxzACMTools;
import net.fennora.carman.speech.utils.EasyConnectListenerForVoice;
import net.fennora.carman.thirdapp.R;
import net.fennora.carman.thirdapp.entity.AppBaseEntity;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.inter.InstallPackageAction;
import net.fennora.carman.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.carman.thirdapp.speech.SpeechTask;
import net.fennora.carman.thirdapp.speech.ThirdAppSpeechItem;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.DialogTips;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.OpenAndSafeDriveAppState;
import net.fennora.carman.utils.PageSetting;
import net.fennora.carman.utils.ScreenBrightnessUtils;

import org.json.JSONObject;

/**
 * One instance is registered with three sources in onInit (card resets, personal-info refreshes,
 * install events), and onDestroy must remove the same three. setComponent also makes it the
 * engine's app manager.
 */
public class TxzAppTools extends TxzBusiness implements ITmpIAppManager, InstallPackageAction, OnCardResetListener, PersonalInfoChangeManager.RefreshListener {

    /**
     * 打开电话
     */
    private final static Pattern callPattern = Pattern.compile("(打开)?(电话)");

    /**
     * 打开qq音乐
     */
    private final static Pattern qqMusicPattern = Pattern.compile("(打开)?(qq音乐)");

    /**
     * 打开喜马拉雅
     */
    private final static Pattern ximalayaPattern = Pattern.compile("(打开)?(喜马拉雅)");

    /**
     * 打开本地音乐
     */
    private final static Pattern localMusicPattern = Pattern.compile("(打开)?(本地音乐)");

    /**
     * 打开电台
     */
    private final static Pattern radioPattern = Pattern.compile("(打开)?(网络)?(电台)");

    /**
     * 打开对讲
     */
    private final static Pattern intercomPattern = Pattern.compile("(打开)?(对讲)");

    /**
     * 打开应用管理
     */
    private final static Pattern appManagerPattern = Pattern.compile("(打开)?(应用管理)");

    /**
     * 打开互联设置
     */
    private final static Pattern connectSettingsPattern = Pattern.compile("(打开)?(互联设置)");

    /**
     * Unlike the patterns above, this one takes an optional pronoun, 想, 要 and one of four verbs
     * before either target. Because matches() is used, "我想打开平行世界" matches but "平行世界吧" does not.
     */
    private final static Pattern parallelWorldPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入|开启)?(平行世界|熊猫实验室)");

    /**
     * Nothing is reset per session; appNames stays as it is across sessions.
     */
    @Override
    public void newSession() {

    }

    @Override
    public void onInit() {
        L.d("TxzAppTools", "onInit");
        // Both lists are built before the listeners are registered, so the first callback already
        // finds appNames populated.
        syncAppInfoToEngine();
        loadAppNames();
        PageSetting.getInstance().addCardResetListener(this);
        PersonalInfoChangeManager.get().addListener(this);
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes all three registrations made in onInit; otherwise those managers keep a
        // reference to this instance.
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
        PageSetting.getInstance().removeCardResetListener(this);
        PersonalInfoChangeManager.get().removeListener(this);
    }

    @Override
    public void setComponent() {
        // Hands this object to the engine adapter as its app manager, the role that doSearch,
        // cancelSearch, openApp and exitApp implement.
        EngineManager.getEngine().adapterManager().setAppManager(this);
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"launcher_app", "com.txznet.launcherapp", "com.txznet.settingsapp", "launcher_app"};
    }

    @Override
    public String getStatFriendlyName() {
        return "三方应用";
    }

    /**
     * Returns true when the wake text was consumed. Fixed phrases are tried first and each maps to
     * a page id passed to asrPage; the first whole-text match wins. If none fits, an installed app
     * whose name equals the text is looked for.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor ctx) {
        L.e("TxzAppTools", "text === " + text);
        Context appContext = MainApplication.getInstance();
        if (callPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(103);
            return true;
        } else if (qqMusicPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(12);
            return true;
        } else if (ximalayaPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(11);
            return true;
        } else if (localMusicPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(14);
            return true;
        } else if (radioPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(13);
            return true;
        } else if (intercomPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(4);
            return true;
        } else if (connectSettingsPattern.matcher(text).matches()) {
            TxzBizDefault.getInstance().asrPage(16);
            return true;
        } else if (appManagerPattern.matcher(text).matches()) {
            // consumed without opening any page
            return true;
        } else if (parallelWorldPattern.matcher(text).matches()) {
            // Consumed only when VM support is reported. Otherwise the method falls through to the
            // app-name lookup below.
            if(VMBridge.getImpl().supportVM()){
                MirrorBasePresentation.resetLaunchLayerPage();
                ActivityBridge
                        .getImpl().
                        shortCutStartFragment(100);
                return true;
            }
        }
        // The name fallback runs only on the home app page, and only for a wake command outside a
        // dialog. In-dialog results go through processInterceptorInDialog instead.
        if (EngineManager.getInstance().isHomeAppPage() && ctx != null && !ctx.isInDialog()) {
            AppInfo info = findAppByName(text);
            L.d("TxzAppTools", "findapp = " + info);
            final Activity activity = ActivityStackManager.getInstance().getTopActivity();
            // The top activity must be a BaseActivity because launchApp and openSafe both cast it
            // to that type.
            if (info != null && activity instanceof BaseActivity) {
                // The opened page is recorded before the screen check, so it is set even when
                // nothing is launched.
                ActivityStackManager.getInstance().setOpenedPage(info.getEcpAppPage());
                // With the screen off or locked, no dialog is shown. The interceptor speaks
                // open_app_no_operation and the method still returns false at the end.
                if (!ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    String packageName = info.getPackage_name();
                    // The launch is not done here. The runnable is given to the dialog as its sure
                    // runnable, and openSafe decides when it runs.
                    Runnable runnable = () -> launchApp(activity, packageName);

                    DialogTips dialogTip = new DialogTips();
                    dialogTip.setShowOperateOnPhone(View.GONE);
                    dialogTip.setShowToMirror(true);
                    dialogTip.setShowLandScape(true);
                    // Landscape handling is chosen per package by LandScapeHolder.
                    dialogTip.setLand(LandScapeHolder.getInstance().isLandscapeApp(packageName));
                    dialogTip.setShowSafeDrive(true);
                    dialogTip.setSureRunnable(runnable);
                    dialogTip.setOpenApp(true);
                    MirrorBasePresentation.resetLaunchLayerPage();
                    OpenAndSafeDriveAppState.getInstance().openSafe((BaseActivity) activity, dialogTip);
                    EngineManager.uploadStats(text, getStatFriendlyName(), false);
                    return true;
                } else {
                    ctx.callBackInterceptor(appContext.getString(R.string.open_app_no_operation), true, null);
                }
            }

        }
        return false;
    }

    /**
     * Callers check activity instanceof BaseActivity before building the runnable that calls this,
     * so the cast holds.
     */
    private static void openAppInActivity(Activity activity, String packageName) {
        AppCommonUtils.openApp((BaseActivity) activity, packageName);
    }

    private static void openWithSafeDriveDialog(Activity activity, DialogTips dialogTip) {
        OpenAndSafeDriveAppState.getInstance().openSafe((BaseActivity) activity, dialogTip);
    }

    /**
     * While the voice presenter is alive, the task waits for its destroy callbacks. Otherwise it
     * runs at once on the calling thread.
     */
    protected void runOnVoiceDestroy(Runnable onVoiceDestroy) {
        if (VoicePresenter.getPresenter().isAlive()) {
            VoicePresenter.getPresenter().addOnDestroy(onVoiceDestroy);
        } else {
            onVoiceDestroy.run();
        }
    }

    @Override
    public int getInstallActionOrder() {
        return 2;
    }

    private static void launchApp(Activity activity, String packageName) {
        AppCommonUtils.openApp((BaseActivity) activity, packageName);
    }

    @Override
    public void onPackageAdd(AppInfo app) {
        // The app argument is not used; both name lists are rebuilt from AppInfoManager, and only
        // when the engine is the txz one.
        if (EngineManager.isTxz()) {
            syncAppInfoToEngine();
            loadAppNames();
        }
    }

    @Override
    public void onPackageRemove(AppInfo app) {
        if (EngineManager.isTxz()) {
            syncAppInfoToEngine();
            loadAppNames();
        }
    }

    /**
     * Null until loadAppNames first runs. Each rebuild replaces the array as a whole, and
     * receiveCarPage reads it.
     */
    private String[] appNames;


    /**
     * Brings the car side to the front and starts fragment 100, either at once or after the
     * connection completes (see runWhenConnected).
     */
    private void openParallelWorld() {
        runWhenConnected(() -> startParallelWorldFragment());
    }

    private static void startParallelWorldFragment() {
        ActivityBridge
                .getImpl()
                .shortCutStartFragment(100);
    }

    /**
     * Consumes two cases and passes everything else to super. The first is an engine "open" action
     * for a known app while the screen is off or locked, which is refused with a spoken message.
     * The second is the parallel-world phrase on a VM-capable unit.
     */
    @Override
    public boolean processInterceptorInDialog(TxzShowingObject object, IProcessInterceptor ctx) {
        Context appContext = MainApplication.getInstance();
        String text = object.getText();
        TxzShowingObject o = ctx.getObject();
        boolean isOpenApp = false;
        // Only objects from the "com.txznet.app" domain that have both action and name are
        // inspected. getAsString throws on non-primitive values, and the catch leaves isOpenApp
        // false.
        if (o != null && "com.txznet.app".equalsIgnoreCase(o.getDomain())) {
            JsonObject jo = o.getObject();
            if (jo != null && jo.has("action") && jo.has("name")) {
                try {
                    String action = jo.get("action").getAsString();
                    String name = jo.get("name").getAsString();
                    if ("open".equalsIgnoreCase(action) && null != this.findAppByName(name)) {
                        isOpenApp = true;
                    }
                } catch (Exception e) {
                    L.e("TxzAppTools", "exception = " + e);
                }
            }
        }
        // With the screen on, an open action for a known app is not consumed here and still
        // reaches super.
        if (isOpenApp && ScreenBrightnessUtils.isScreenOffOrLocked()) {
            ctx.callBackInterceptor(appContext.getString(R.string.open_app_no_operation), true, null);
            return true;
        } else if(parallelWorldPattern.matcher(text).matches()) {
            if (VMBridge.getImpl().supportVM()) {
                // The enter_ok reply is given now. openParallelWorld is passed as the
                // interceptor's callback rather than called directly.
                ctx.callBackInterceptor(appContext.getString(R.string.enter_ok), true, () -> openParallelWorld());
                return true;
            }
        }

        return super.processInterceptorInDialog(object, ctx);
    }

    /**
     * Builds the wake-word list from getAllAppInfos, which is a different source from the engine
     * sync. Null entries and null names are skipped and names pass through screenSign. "平行世界" is
     * always appended last, so two valid apps give an array of length 3, and a built array is
     * never empty.
     */
    private void loadAppNames() {
        List<AppInfo> appInfoList = AppInfoManager.getInstance().getAllAppInfos();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < appInfoList.size(); i++) {
            AppInfo info = appInfoList.get(i);
            if (info != null && info.getName() != null) {
                list.add(StringUtils.screenSign(info.getName()));
            }
        }
        list.add("平行世界");
        appNames = new String[list.size()];
        list.toArray(appNames);
        L.d("TxzAppTools", "syncAddAppInfo = " + Arrays.asList(appNames));
    }

    @Override
    public boolean onRefresh(int type) {
        // Only refresh types 11, 12 and 13 rebuild the names. The engine app list is not resynced
        // here, and false is returned in every case.
        if ((type == 11 || type == 12 || type == 13) && EngineManager.isTxz()) {
            loadAppNames();
        }
        return false;
    }

    /**
     * Sends getAllLocalAppInfos to the engine, skipping null entries, null names and the "blank"
     * package. It adds a "平行世界" item with package "package_vm". A failure in the engine sync is
     * logged and not retried.
     */
    private void syncAppInfoToEngine() {
        List<AppInfo> appInfoList = AppInfoManager.getInstance().getAllLocalAppInfos();
        List<ITmpDataAppItemInfo> listItem = new ArrayList<>();
        for (int i = 0; i < appInfoList.size(); i++) {
            AppInfo info = appInfoList.get(i);
            if (info != null && !"blank".equals(info.getPackage_name()) && info.getName() != null) {
                listItem.add(new ITmpDataAppItemInfo(info.getName(), info.getPackage_name(), ""));
            }
        }
        try {
            listItem.add(new ITmpDataAppItemInfo("平行世界", "package_vm", ""));
            L.d("TxzAppTools", "sysc app data = " + appInfoList);
            EngineManager.getEngine().adapterManager().syncAppInfoList(listItem);
        } catch (Exception e) {
            L.d("TxzAppTools", "e = " + e);
        }

    }

    @Override
    public void onResetCard(int state) {
        // Only state 0 rebuilds appNames; the engine list is left as it was.
        if (state == 0 && EngineManager.isTxz()) {
            loadAppNames();
        }
    }

    @Override
    public void doShowing(TxzShowingObject object) {
        L.d("TxzAppTools", "doShowing");
    }

    @Override
    public void receiveCarPage(int page) {
        L.d("TxzAppTools", "receiveCarPage  = " + page + ",array = " + (appNames != null ? Arrays.asList(appNames) : "[]"));
        // Names are registered only for page 0, and only when loadAppNames has already produced an
        // array.
        if (page == 0) {
            if (appNames != null && appNames.length > 0) {
                EngineManager.getSettings().regAppNames(appNames);
            }
        }
    }

    @Override
    public String getDisableReason(int action, boolean isWakeUpCmd) {
        L.d("TxzAppTools", "getDisableReason() action: " + action + " inDialog: " + isWakeUpCmd);
        return null;
    }

    // 通过APP名字匹配应用
    private AppInfo findAppByName(String name) {
        List<AppInfo> appInfoList = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo info : appInfoList) {
            if (info == null) {
                continue;
            }
            if (info.getName() == null) {
                continue;
            }
            // The screenSign form is also compared, so the same strings loadAppNames registers are
            // accepted.
            if (info.getName().equalsIgnoreCase(name) || StringUtils.screenSign(info.getName()).equalsIgnoreCase(name)) {
                return info; // 优先级最高
            }
            info.getName().contains(name);
        }
        return null;
    }

    @Override
    public ITmpCancelableTask doSearch(ITmpDataAppSearchRequest request, ITmpAppInfoSearchListener listener) {
        L.d("TxzAppTools", "doSearch: " + request.getAppName());
        ITmpCancelableTask cancelableTask = new ITmpCancelableTask();
        Application mainApplication = MainApplication.getInstance();
        if (listener == null) {
            return cancelableTask;
        }
        ITmpDataAppSearchResult result = new ITmpDataAppSearchResult();
        try {
            String appName = request.getAppName();
            int page = TxzBizDefault.getInstance().asrPage(appName);

            if (page == -1) {
                // With the voice presenter gone, the search reports empty without asking
                // SpeechTask.
                if(VoicePresenter.getPresenter().isAlive()){
                    List<ThirdAppSpeechItem> thirdAppSpeechItems = SpeechTask.executeAppEvent(mainApplication, request.getAppName());
                    L.d("TxzAppTools", "doSearch() -> thirdAppSpeechItems: " + thirdAppSpeechItems);
                    if (thirdAppSpeechItems != null) {
                        for (ThirdAppSpeechItem app : thirdAppSpeechItems) {
                            // The first candidate with a non-empty package ends the loop whether
                            // or not it is installed, so at most one item is added. Example:
                            // [null, A (not installed), B] logs the null, stops at A, and ends in
                            // onEmpty.
                            if(app!=null && !TextUtils.isEmpty(app.getPackageName())){
                                String pkg = app.getPackageName();
                                if (AppInfoManager.getInstance().getAppInfo(pkg) != null) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("name", app.getName());
                                    obj.put("pkg", app.getPackageName());
                                    ITmpDataAppItem item = new ITmpDataAppItem(obj);
                                    result.addItem(item);
                                }
                                break;
                            }else {
                                L.d("TxzAppTools", "app = null");
                            }
                        }
                    }
                    if(result.getItems().size() > 0) {
                        listener.onResult(result);
                    } else {
                        listener.onEmpty();
                    }
                }else {
                    listener.onEmpty();
                }
            } else {
                L.d("TxzAppTools", "search page = " + page);
                JSONObject obj = new JSONObject();
                obj.put("pkg", page);
                result.addItem(new ITmpDataAppItem(obj));
                listener.onResult(result);
            }
        } catch (Exception e) {
            // An exception is only printed; if it happens before a listener callback, neither
            // onResult nor onEmpty is called.
            e.printStackTrace();
        }

        return cancelableTask;
    }

    @Override
    public void cancelSearch(ITmpCancelableTask cancelableTask) {
        L.d("TxzAppTools", "cancelSearch");
    }

    @Override
    public void openApp(ITmpDataAppItem item) {
        JSONObject obj = item.getJson();
        L.d("TxzAppTools", "openApp json = " + obj);
        if (obj != null) {
            try {
                Object pkg = obj.get("pkg");
                if (pkg instanceof Integer) { // 内部界面
                    Application app = MainApplication.getInstance();
                    if ((Integer) pkg == 120) {
                        TxzACMTools instance = TxzACMTools.getInstance(app);
                        instance.doAction("打开设置");
                        EngineManager.uploadStats("", instance.getStatFriendlyName(), true);
                    } else {
                        TxzBizDefault instance = TxzBizDefault.getInstance();
                        instance.asrPage((int) pkg);
                        EngineManager.uploadStats("", instance.getStatFriendlyName(), true);
                    }

                } else if (pkg instanceof String) { //三方应用
                    // String packages are handled only while the voice presenter is alive;
                    // otherwise the call does nothing.
                    if (VoicePresenter.getPresenter().isAlive()) {
                        final Activity activity = ActivityStackManager.getInstance().getTopActivity();
                        if (activity instanceof BaseActivity) {
                            String packageName = (String) pkg;
                            AppBaseEntity appInfo = AppInfoManager.getInstance().getAppInfo(packageName);
                            if (appInfo != null) {
                                ActivityStackManager.getInstance().setOpenedPage(appInfo.getEcpAppPage());
                            }
                            Runnable runnable = () -> openAppInActivity(activity, packageName);

                            DialogTips dialogTips = new DialogTips();
                            dialogTips.setShowOperateOnPhone(View.GONE);
                            dialogTips.setShowToMirror(true);
                            dialogTips.setShowLandScape(true);
                            dialogTips.setLand(LandScapeHolder.getInstance().isLandscapeApp(packageName));
                            dialogTips.setShowSafeDrive(true);
                            dialogTips.setSureRunnable(runnable);
                            dialogTips.setOpenApp(true);
                            MirrorBasePresentation.resetLaunchLayerPage();
                            // Unlike mvwSuccess, openSafe is deferred until the voice presenter is
                            // destroyed, or runs immediately if it is already gone.
                            runOnVoiceDestroy(() -> openWithSafeDriveDialog(activity, dialogTips));
                        }
                        // The stats upload sits outside the BaseActivity check, so it happens even
                        // when no dialog was built.
                        EngineManager.uploadStats("", getStatFriendlyName(), true);
                    }
                }
            } catch (Exception e) {
                L.e("TxzAppTools", "e = " + e);
            }
        }
    }

    @Override
    public void exitApp(ITmpDataAppItem item) {
        JSONObject obj = item.getJson();
        L.d("TxzAppTools", "exitApp: " + obj);
        if (obj != null) {
            try {
                Object pkg = obj.get("pkg");
                if (pkg instanceof Integer) { // 内部界面
                    TxzBizDefault instance = TxzBizDefault.getInstance();
                    instance.asrPage((int) pkg, false);
                    EngineManager.uploadStats("", instance.getStatFriendlyName(), true);
                }
            } catch (Exception e) {
                L.e("TxzAppTools", "e = " + e);
            }
        }
    }

    /**
     * Before starting anything it turns off true-mirror mode, stops the overlay when the control
     * type is positive, resets the launch layer and switches the car side to the front. The
     * connection check then runs on the main thread.
     */
    private void runWhenConnected(Runnable onEcConnected) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (MediaProjectService.getInstance().isTrueMirror()) {
            MediaProjectService.getInstance().setTrueMirror(false);
        }
        if (MediaProjectService.getInstance().getControlType() > 0) {
            FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
        }
        MirrorBasePresentation.resetLaunchLayerPage();
        pxcForCar.switchEc2Front(" runWhenEcConnecting: isSwitchMulSelect ");
        CBThreadPoolExecutor.runOnMainThread(() -> runOnCarConnected(pxcForCar, onEcConnected));
    }

    private static void runOnCarConnected(PXCForCar pxcForCar, Runnable onEcConnected) {
        // While the car link is still connecting and projection is not yet connected, the task is
        // queued with EasyConnectListenerForVoice. Otherwise it is posted to the main thread.
        if (pxcForCar.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
            L.e("TxzAppTools", "runWhenEcConnecting need to switch front");
            EasyConnectListenerForVoice.getInstance().addOnEasyConnectedDelay(onEcConnected);
        } else {
            CBThreadPoolExecutor.runOnMainThread(onEcConnected);
        }
    }
}
