/*
 * Builds and maintains the paged grid of home-screen tiles, each a PalaceGrid keyed by a string,
 * for either the phone UI (an Activity context) or the car screen. initCard assembles the whole
 * list in a fixed order from connection, config and VM-support flags, then fills in the VM app
 * tiles. Later events edit the list in place through palaceGridHolder, always by key or by index:
 * talkie toggles, VM switch and VM install or download callbacks, mirror-app insert or delete, and
 * custom-made config responses. A connection-state command instead goes through the handler, which
 * waits 200 ms, empties the holder and runs initCard again. The indicator view follows the
 * holder's page count and selected page, with a one-dot offset in the polymerize layout.
 */
package net.fennora.carman.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.carman.engine.map.MapManager;
import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.MobclickAgent;
import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.CustomMadeManager;
import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.SplitMirrorManager;
import net.fennora.carman.common.base.TalkieEnableListener;
import net.fennora.carman.common.base.mirror.BaseLayer;
import net.fennora.carman.common.base.mirror.Layer;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.LayerManagerImpl;
import net.fennora.carman.common.base.mirror.MToast;
import net.fennora.carman.common.factory.FontFactory;
import net.fennora.carman.common.httpapi.response.CustomMadeResponse;
import net.fennora.carman.config.KeyConfig;
import net.fennora.carman.config.local.EcUiConfig;
import net.fennora.carman.ec.R;
import net.fennora.carman.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.carman.mirror.presenter.PalaceGridThirdAppHelper;
import net.fennora.carman.mirror.vm.VmAppListStatusCallback;
import net.fennora.carman.mirror.vm.VmMirrorAppHelper;
import net.fennora.carman.music.qq.QQMusicApi;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.IProcessInterceptor;
import net.fennora.carman.speech.inter.ITxzController;
import net.fennora.carman.speech.presenter.VoiceStateProxy;
import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.present.AppInfoManager;
import net.fennora.carman.thirdapp.util.AppCommonUtils;
import net.fennora.carman.utils.Config;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PalaceGridSizeUtil;
import net.fennora.carman.utils.SpUtil;
import net.fennora.carman.view.PalaceGridIndicatorView;
import net.fennora.custom.home.palace_grid.OnLayerActionListener;
import net.fennora.custom.home.palace_grid.OnPageChangeAdapter;
import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridHolder;
import net.fennora.custom.home.palace_grid.PalaceGridLayout;

/**
 * Per-app tiles share one key scheme: package name plus "-mirror" for mirror apps and plus "-twin"
 * for VM apps. Fixed entries use literal keys such as "twinSpace_more", "phoneMirrorManager" and
 * "setting". All insert and remove logic finds neighbours by these keys, so renaming a key means
 * changing every lookup that uses it.
 */
public class MirrorPalaceGridView extends AbstractHomeCardView implements OnThemeChangedListener, TalkieEnableListener,
        PalaceGridThirdAppHelper.OnActionListener, ITxzController {

    /**
     * Also serves as the statistics page name, passed to the page start and end calls and returned
     * by getStatFriendlyName.
     */
    public static final String TAG = "MirrorPalaceGridView";
    /**
     * Assigned in initViewPager and used by nearly every other method. Positions handed to it are
     * indexes into its flat tile list, not page numbers, and they shift after each insert or
     * remove.
     */
    private PalaceGridHolder palaceGridHolder;
    /**
     * Looked up from the inflated layout and may be null. The layout and theme paths check for
     * null before using it.
     */
    private PalaceGridIndicatorView indicatorView;
    /**
     * Records whether the page-start event is outstanding, so onDisplay and onHidden each fire at
     * most once per visibility change.
     */
    private boolean displayed = false;
    /**
     * Replaced on every initCard run and released in onDestroy. The OnActionListener callbacks
     * onInsertAppInfo and onDeleteAppInfo arrive through it.
     */
    private PalaceGridThirdAppHelper thirdAppHelper;
    /**
     * Kept in a field so that the reference registered in the constructor is the same one
     * onDestroy unregisters. A fresh method reference would not match.
     */
    private final VMBridge.VmSwitchStatusCallback vmSwitchCallback = this::refreshVmSwitch;

    /**
     * Runs during construction and again from the handler after the holder has been emptied. It
     * appends one list to the holder and then adds VM app tiles and listeners. Tiles are added in
     * this order: car desktop, split mirror, VM entry, navi, map, music services, radio, browse,
     * local music, phone, talkie, weather, third-party app tiles with their manager, and setting.
     * refreshVmSwitch relies on car desktop and split mirror coming ahead of the VM entry.
     */
    private void initCard() {
        // Every method decides phone versus car the same way, by whether the context is an
        // Activity.
        boolean onPhone = getContext() instanceof Activity;
        L.d(TAG, "initCard() onPhone:" + onPhone);
        List<PalaceGrid> gridList = new ArrayList<>();
        // The car desktop tile exists only on the car side and only when the connected car reports
        // support for returning to its desktop.
        if (!onPhone && PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().supportBackDesktop()) {
            String designTitle = getContext().getString(R.string.car_system);
            EcUiConfig uiConfig = KeyConfig.sdkConfig().getUiConfig();
            String title;
            // A non-empty title from the UI config replaces the built-in string. A null config or
            // an empty title falls back to the resource.
            if (uiConfig != null && !TextUtils.isEmpty(uiConfig.getCarDesktopTitleString())) {
                title = uiConfig.getCarDesktopTitleString();
            } else {
                title = designTitle;
            }
            PalaceGrid palaceGrid = new PalaceGrid("carDesktop",
                    title, 0, PalaceGridItemCarDesktop.class);
            gridList.add(palaceGrid);
        }

        boolean isPXCConnecting = PXCService.getInstance(getContext()).getPXCForCar().isConnecting();
        boolean isNiProduct = PXCService.getInstance(getContext()).getPXCForCar().isNiProduct();
        boolean carSupportMirror = PXCService.getInstance(getContext()).getPXCForCar().supportScreenMirroring();
        L.d(TAG, "initCard() isPXCConnecting=" + isPXCConnecting + " isNiProduct=" + isNiProduct + ", " +
                "carSupportMirror:" + carSupportMirror + ", " +
                "isFixTrueMirror:" + PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isFixTrueMirror());

        //手机端需连接NI车机才显示镜像
        boolean showSplitMirror = carSupportMirror;
        // On the car side the mirror tile follows the car's mirroring support alone. On the phone
        // it also needs an active connection, an NI product and SDK mirror support. For example, a
        // phone that is connected to a mirroring car that is not an NI product gets no tile.
        if (onPhone) {
            if (isPXCConnecting) {
                showSplitMirror = isNiProduct && carSupportMirror;
                if (!KeyConfig.sdkConfig().supportScreenMirror()) {
                    showSplitMirror = false;
                }
            } else {
                showSplitMirror = false;
            }
        }
        if (showSplitMirror) {
            PalaceGrid palaceGrid;
            // Both variants use the same key, so later lookups by KEY_SPLIT_MIRROR find either
            // one. Only the title and icon differ.
            if (SplitMirrorManager.getInstance().supportSplitMirror()) {//分屏镜像
                palaceGrid = new PalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR,
                        getContext().getString(R.string.split_mirror_projection), R.drawable.theme_ivi_home_img_overlay_mirror, PalaceGridItemSplitMirror.class);
            } else {//手机镜像
                palaceGrid = new PalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR,
                        getContext().getString(R.string.phone_mirror_projection), R.drawable.theme_ivi_home_ic_phone_mirror, PalaceGridItemSplitMirror.class);
            }
            gridList.add(palaceGrid);
        }

        boolean supportVmServer = VMBridge.getImpl().supportVM();
        boolean phoneOnlyWithVm = VMBridge.getImpl().isAllowUseVmPhoneOnly();
        L.d(TAG, "initCard() supportVM:" + supportVmServer + ", allowUseVmPhoneOnly:" + phoneOnlyWithVm);
        // On the car the VM entry depends only on VM support. On the phone VM use must also be
        // allowed there.
        if (supportVmServer && (!onPhone || phoneOnlyWithVm)) {
            PalaceGrid palaceGrid;
            // refreshVmSwitch makes this same choice between the home entry and the more entry
            // when it looks the tile up or inserts it again. refreshVmList adds app tiles only for
            // the more entry.
            if (Config.supportVirtualLauncher()) {
                palaceGrid = new PalaceGrid("twinSpace_home",
                        getContext().getString(R.string.vm_home), R.drawable.theme_ivi_home_ic_virhome, PalaceGridItemTwinSpaceHome.class);
            } else {
                palaceGrid = new PalaceGrid("twinSpace_more",
                        AppCommonUtils.getMoreAppTitle(), R.drawable.theme_ivi_home_ic_add, PalaceGridItemTwinSpaceMore.class);
            }
            gridList.add(palaceGrid);
        }
        if (CustomMadeManager.config().supportNavi()) {
            PalaceGrid palaceGrid = new PalaceGrid("navi",
                    getContext().getString(R.string.navigate), R.drawable.theme_ivi_home_ic_nav, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (MapManager.get().isSupportBaiduMap()) {
            PalaceGrid palaceGrid = new PalaceGrid("baidu_map",
                    getContext().getString(R.string.map_engine_baidu), R.drawable.theme_ivi_home_ic_bdmap, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (QQMusicApi.getInstance(MainApplication.getInstance()).supportQQMusic()) {
            PalaceGrid palaceGrid = new PalaceGrid("qqMusic",
                    getContext().getString(R.string.music_qq), R.drawable.theme_ivi_home_ic_qqmusic, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (KeyConfig.get().supportXMLY()) {
            PalaceGrid palaceGrid = new PalaceGrid("xmly",
                    getContext().getString(R.string.music_xmly), R.drawable.theme_ivi_home_ic_himalaya, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (KeyConfig.get().supportRadio()) {
            PalaceGrid palaceGrid = new PalaceGrid("radio",
                    getContext().getString(R.string.music_radio), R.drawable.theme_ivi_home_ic_radio, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }

        if (!onPhone && CustomMadeManager.config().supportBrowse()) {
            PalaceGrid palaceGrid = new PalaceGrid("browse",
                    getContext().getString(R.string.browse_card), R.drawable.theme_ivi_home_ic_web, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }

        if (KeyConfig.sdkConfig().supportLocalMusic()) {
            PalaceGrid palaceGrid = new PalaceGrid("localMusic",
                    getContext().getString(R.string.music_native), R.drawable.theme_ivi_home_ic_localmusic, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (KeyConfig.sdkConfig().supportTelephone()) {
            PalaceGrid palaceGrid = new PalaceGrid("phone",
                    getContext().getString(R.string.phonename), R.drawable.theme_ivi_home_ic_tel, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }

        // Talkie needs navigation support plus one of two sources: the SDK talkie flag on SDK
        // builds, or talkie enabled in ImDispatcher. onTalkieEnabled later adds or removes the
        // tile as that state changes.
        boolean supportTalkie = ((Config.isSdk() && KeyConfig.sdkConfig().supportTalkie()) ||
                ImDispatcher.get().isTalkieEnabled()) && CustomMadeManager.config().supportNavi();
        if (supportTalkie) {
            PalaceGrid palaceGrid = new PalaceGrid("talkie",
                    getContext().getString(R.string.talk_back), R.drawable.theme_ivi_home_ic_talk, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        if (CustomMadeManager.config().supportWeather()) {
            // The stored "sp_show_weather" preference decides. When it is unset, SDK builds take
            // the SDK weather flag and other builds show weather on the phone only. refreshApp
            // repeats this rule.
            boolean defValue = Config.isSdk() ? KeyConfig.sdkConfig().supportWeather() : onPhone;
            boolean weather = SpUtil.getBoolean(getContext(), "sp_show_weather", defValue);
            if (weather) {
                PalaceGrid palaceGrid = new PalaceGrid("weather",
                        getContext().getString(R.string.weather_titel), R.drawable.theme_ivi_home_ic_weather, PalaceGridItemLocal.class);
                gridList.add(palaceGrid);
            }
        }
        // Phone and car both list the mirror app tiles followed by a "phoneMirrorManager" entry.
        // The manager's title and icon differ between the two. onInsertAppInfo inserts new app
        // tiles in front of that manager.
        if (PalaceGridThirdAppHelper.supportDisplayThirdApp(getContext())) {
            if (onPhone) {
                List<PalaceGrid> mirrorGridList = buildMirrorAppGrids();
                if (mirrorGridList != null && mirrorGridList.size() > 0) {
                    gridList.addAll(mirrorGridList);
                }
                gridList.add(new PalaceGrid("phoneMirrorManager",
                        getContext().getString(R.string.phone_mirror_app_manager), R.drawable.theme_ivi_home_img_overlay_mirror_manage, PalaceGridItemLocal.class));
            } else if (!onPhone && PalaceGridThirdAppHelper.supportDisplayThirdApp(getContext())) {
                List<AppInfo> appInfoList = AppInfoManager.getInstance().getAllAppInfos();
                if (appInfoList != null && appInfoList.size() > 0) {
                    for (AppInfo app : appInfoList) {
                        // Entries whose package name is "blank" never get a tile.
                        if ("blank".equals(app.getPackage_name())) {
                            continue;
                        }
                        String key = app.getPackage_name();
                        String title = app.getName();
                        // With the "-mirror" suffix, onDeleteAppInfo can remove a tile by package
                        // name and the pattern removal in refreshAppIconListWithPxcState can clear
                        // them all.
                        PalaceGrid palaceGrid = new PalaceGrid(key + "-mirror", title, PalaceGridItemMirrorApp.class);
                        palaceGrid.setObject(app);
                        gridList.add(palaceGrid);
                    }
                }
                gridList.add(new PalaceGrid("phoneMirrorManager",
                        getContext().getString(R.string.phone_app_manager), R.drawable.theme_ivi_cardhome_ic_appmanager_rectangle, PalaceGridItemLocal.class));
            }
        }
        Context context = getContext();
        // A rebuild replaces the helper; the old one stops listening first.
        if (thirdAppHelper != null) thirdAppHelper.onDestroy();
        thirdAppHelper = new PalaceGridThirdAppHelper(context);
        thirdAppHelper.onCreate(this);
        // Setting is always added last, so other code can insert in front of it. The title depends
        // on the build flags: one string for one flag, a system title for the other, and the EC
        // title otherwise.
        if (KeyConfig.sdkConfig().supportEcSetting()) {
            int titleResId = Config.isFord() ? R.string.setting : Config.isLHU() ? R.string.system_title : R.string.ec_setting;
            PalaceGrid palaceGrid = new PalaceGrid("setting", getContext().getString(titleResId), R.drawable.theme_ivi_home_ic_personal, PalaceGridItemLocal.class);
            gridList.add(palaceGrid);
        }
        // The holder is empty at this point when a rebuild runs, because the handler removes every
        // tile before calling initCard.
        palaceGridHolder.addPalaceGridList(gridList);
        L.d(TAG, "initCard mPalaceGridHolder = " + palaceGridHolder.getPalaceGridList());
        // Must come after the list is in the holder, because refreshVmList finds its insertion
        // point by looking up "twinSpace_more" there.
        refreshVmList();
        ImDispatcher.get().registerTalkieEnabledListener(this);
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Registered with VMBridge in the constructor and run when VM support is switched. It adds or
     * removes the VM entry (plus its app tiles) in place rather than rebuilding the grid, so the
     * rest of the tiles keep their order.
     */
    private void refreshVmSwitch() {
        L.d(TAG, "refreshSupportVmSwitch:");
        // The VM entry is the one initCard adds: the home entry with the virtual launcher.
        int twinSpaceMorePosition = palaceGridHolder.findPositionWithPalaceGrid(Config.supportVirtualLauncher() ? "twinSpace_home" : "twinSpace_more");
        boolean vmHasShowed = twinSpaceMorePosition >= 0;
        boolean supportVmServer = VMBridge.getImpl().supportVM();
        boolean onPhone = getContext() instanceof Activity;
        L.d(TAG, "refreshVmSwitchStatus: onPhone=" + onPhone + " ,vmHasShowed=" + vmHasShowed + " ,supportVmServer=" + supportVmServer);
        // On the phone, VM entries appear only when VM use is allowed there, the same rule
        // initCard applies.
        if (onPhone && !VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
            return;
        }
        // Nothing changes when the shown state already matches VM support.
        if (vmHasShowed == supportVmServer) {
            return;
        }
        // Either lookup gives -1 when that tile is absent, and the larger value is the last front
        // entry.
        int carDesktopPosition = palaceGridHolder.findPositionWithPalaceGrid("carDesktop");
        int splitMirrorPosition = palaceGridHolder.findPositionWithPalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR);
        // The front entries are carDesktop and the split mirror, which initCard always adds ahead
        // of the VM entry. With carDesktop at 0 and split mirror at 1, the VM entry goes to index
        // 2. With neither present, -1 + 1 inserts it at 0.
        int frontPosition = Math.max(splitMirrorPosition, carDesktopPosition);
        L.d(TAG, "refreshVmSwitchStatus: frontPosition=" + frontPosition + " ,carDesktopPosition=" + carDesktopPosition + " ,splitMirrorPosition=" + splitMirrorPosition);
        if (vmHasShowed) {
            L.d(TAG, "refreshVmSwitchStatus: add TwinSpace icon");
            // Runs when the VM entry is still shown but VM support is now off. It removes the
            // entries between the front entries and the VM entry, that one included; each
            // removal moves the next entry to frontPosition + 1.
            for (int i = frontPosition + 1; i <= twinSpaceMorePosition; i++) {
                // Worked example: with frontPosition 1 and the VM entry at 5, i runs from 2 to 5.
                // Index 2 is removed four times, which removes the twin app tiles placed before
                // "twinSpace_more" and then the entry itself.
                palaceGridHolder.removePalaceGrid(frontPosition + 1);
            }
        } else {
            L.d(TAG, "refreshVmSwitchStatus: remove TwinSpace icon");
            PalaceGrid palaceGrid;
            if (Config.supportVirtualLauncher()) {
                palaceGrid = new PalaceGrid("twinSpace_home",
                        getContext().getString(R.string.vm_home), R.drawable.theme_ivi_home_ic_virhome, PalaceGridItemTwinSpaceHome.class);
            } else {
                palaceGrid = new PalaceGrid("twinSpace_more",
                        AppCommonUtils.getMoreAppTitle(), R.drawable.theme_ivi_home_ic_add, PalaceGridItemTwinSpaceMore.class);
            }
            // refreshVmList then inserts the VM app tiles in front of the new entry. It does so
            // only for the more entry, because it returns early under the virtual launcher.
            palaceGridHolder.addPalaceGrid(frontPosition + 1, palaceGrid);
            refreshVmList();
        }
    }

    /**
     * Runs 200 ms after a custom-made config response. It compares the weather and navi tiles
     * against the current config and adds or removes each one, leaving the other tiles alone.
     */
    private void refreshApp() {
        boolean weather;
        if (CustomMadeManager.config().supportWeather()) {
            boolean defValue = Config.isSdk() ? KeyConfig.sdkConfig().supportWeather() : getContext() instanceof Activity;
            weather = SpUtil.getBoolean(getContext(), "sp_show_weather", defValue);
        } else {
            weather = false;
        }
        if (weather && palaceGridHolder.findPositionWithPalaceGrid("weather") == -1) {
            PalaceGrid palaceGrid = new PalaceGrid("weather",
                    getContext().getString(R.string.weather_titel), R.drawable.theme_ivi_home_ic_weather, PalaceGridItemLocal.class);
            int position = palaceGridHolder.findPositionWithPalaceGrid("phoneMirrorManager");
            if (position < 0)
                position = palaceGridHolder.findPositionWithPalaceGrid("setting");
            // The new weather tile goes in front of "phoneMirrorManager", or in front of "setting"
            // when the manager is missing, or at index 0 when neither exists. For example, with
            // the manager at 7, weather takes index 7 and the manager moves to 8.
            palaceGridHolder.addPalaceGrid(position == -1 ? 0 : position, palaceGrid);
        } else if (!weather && palaceGridHolder.findPositionWithPalaceGrid("weather") != -1) {
            palaceGridHolder.removePalaceGrid("weather");
        }
        if (CustomMadeManager.config().supportNavi() && palaceGridHolder.findPositionWithPalaceGrid("navi") == -1) {
            PalaceGrid palaceGrid = new PalaceGrid("navi",
                    getContext().getString(R.string.navigate), R.drawable.theme_ivi_home_ic_nav, PalaceGridItemLocal.class);
            // A restored navi tile goes to index 0, not back to the slot initCard gives it.
            palaceGridHolder.addPalaceGrid(0, palaceGrid);
        } else if (!CustomMadeManager.config().supportNavi() && palaceGridHolder.findPositionWithPalaceGrid("navi") != -1) {
            palaceGridHolder.removePalaceGrid("navi");
        }
        L.d(TAG, "refreshApp mPalaceGridHolder = " + palaceGridHolder.getPalaceGridList());
    }

    /**
     * Creates a "-twin" tile for each VM main app and places them all in front of
     * "twinSpace_more". It then registers for VM app-list and download events, which keep these
     * tiles in step. It does nothing on a phone that may not use VM, without VM support, or under
     * the virtual launcher.
     */
    private void refreshVmList() {
        boolean onPhone = getContext() instanceof Activity;
        boolean supportVM = VMBridge.getImpl().supportVM();
        boolean supportVirtualLauncher = Config.supportVirtualLauncher();
        L.d(TAG, "refreshVmList: onPhone:" + onPhone + ",supportVM=" + supportVM + " ,supportVirtualLauncher=" + supportVirtualLauncher);
        if (onPhone && !VMBridge.getImpl().isAllowUseVmPhoneOnly()) {
            return;
        }
        if (!supportVM) {
            return;
        }
        if (supportVirtualLauncher) {
            return;
        }
        List<VMBridge.InstallAppInfo> vmAppList = TwinSpaceMoreAppUtils.getVmMainAppList();
        List<PalaceGrid> gridList = new ArrayList<>();
        for (VMBridge.InstallAppInfo app : vmAppList) {
            String key = app.packageName;
            String title = app.appName;
            // A rebuilt list replaces the app's tile rather than adding a second one.
            palaceGridHolder.removePalaceGrid(key + "-twin");
            PalaceGrid palaceGrid = new PalaceGrid(key + "-twin", title, PalaceGridItemTwinSpaceApp.class);
            palaceGrid.setObject(app);
            gridList.add(palaceGrid);
        }
        // This lookup runs after the stale twin tiles were removed, so the index already accounts
        // for those removals.
        int twinSpaceMorePosition = palaceGridHolder.findPositionWithPalaceGrid("twinSpace_more");
        if (twinSpaceMorePosition < 0) {
            L.w(TAG, "twin manager app icon does not found, Cannot add twinSpace app icon");
            // With no "twinSpace_more" entry the method returns before registering the VM
            // callbacks, so install and download events from that source are not received.
            return;
        }
        // Example: with "twinSpace_more" at 3 and two apps, the apps take 3 and 4 and the more
        // entry moves to 5. It stays after its app tiles.
        palaceGridHolder.addPalaceGridList(twinSpaceMorePosition, gridList);
        PalaceGridItemTwinSpaceApp.setRomUpdateSkip(false);
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(vmAppListCallback);
        VmMirrorAppHelper.getInstance().registerDownloadVmAppListener(vmAppDownloadListener);
        L.d(TAG, "refreshVmList: size:" + gridList.size());
    }

    @Override
    public void onReceivePxcState(final int cmd) {
        // Debounces connection-state commands. Any pending rebuild is dropped and a new one,
        // carrying this cmd, is posted to run 200 ms later. When states arrive less than 200 ms
        // apart, only the last one causes a rebuild.
        L.d(TAG, "refreshIcons()");
        handler.removeMessages(0);
        Message msg = new Message();
        msg.what = 0;
        msg.obj = cmd;
        handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onTalkieEnabled(boolean enabled) {
        L.d(TAG, "onTalkieEnabled() enabled:" + enabled);
        if (enabled) {
            int talkiePosition = palaceGridHolder.findPositionWithPalaceGrid("talkie");
            // A talkie tile at index 0 is present too.
            if (talkiePosition >= 0) {
                L.e(TAG, "onTalkieEnabled() has talkie");
                return;
            }
            // The talkie tile takes the index of the first fallback key present, checked from
            // "phone" down to "navi", and so lands in front of that tile. When none of them exists
            // it is appended at the end.
            int position = palaceGridHolder.findPositionWithPalaceGrid("phone");
            if (position < 0) {
                position = palaceGridHolder.findPositionWithPalaceGrid("localMusic");
                if (position < 0) {
                    position = palaceGridHolder.findPositionWithPalaceGrid("radio");
                    if (position < 0) {
                        position = palaceGridHolder.findPositionWithPalaceGrid("xmly");
                        if (position < 0) {
                            position = palaceGridHolder.findPositionWithPalaceGrid("qqMusic");
                            if (position < 0) {
                                position = palaceGridHolder.findPositionWithPalaceGrid("navi");
                            }
                        }
                    }
                }
            }
            L.d(TAG, "onTalkieEnabled() add position:" + position);
            PalaceGrid palaceGrid = new PalaceGrid("talkie",
                    getContext().getString(R.string.talk_back), R.drawable.theme_ivi_home_ic_talk, PalaceGridItemLocal.class);
            if (position < 0) {
                palaceGridHolder.addPalaceGrid(palaceGrid);
            } else {
                palaceGridHolder.addPalaceGrid(position, palaceGrid);
            }
        } else {
            palaceGridHolder.removePalaceGrid("talkie");
        }
        L.d(TAG, "onTalkieEnabled mPalaceGridHolder = " + palaceGridHolder.getPalaceGridList());
    }

    /**
     * Run by the handler right after initCard, and it acts only on the phone. For the NI-mirror-on
     * command it adds or clears the mirror app tiles, adds the split mirror tile if it is missing,
     * and requests the custom-made config. Any other command removes the split mirror tile.
     */
    public void refreshAppIconListWithPxcState(int cmd) {
        boolean onPhone = getContext() instanceof Activity;
        L.d(TAG, "onReceivePxcState() cmd:" + cmd + ", onPhone:" + onPhone);
        if (onPhone) {
            if (cmd == PxcFrame.C2P_STATE_NI_MIRROR_ON) {
                boolean supportThirdApp = PalaceGridThirdAppHelper.supportThirdApp();
                boolean isNiProduct = PXCService.getInstance(getContext()).getPXCForCar().isNiProduct();
                boolean isRecordNiConnected = PalaceGridThirdAppHelper.isNiConnectedRecord();
                int managerPosition = palaceGridHolder.findPositionWithPalaceGrid("phoneMirrorManager");
                int settingPosition = palaceGridHolder.findPositionWithPalaceGrid("setting");
                L.d(TAG, "onReceivePxcState() supportThirdApp:" + supportThirdApp + ", niConnectedRecord:" + isRecordNiConnected + ", position:" + managerPosition + ", _position:" + settingPosition);
                // Mirror app tiles need both a recorded NI connection and third-app support. When
                // either is missing, any existing mirror tiles and their manager are removed.
                if (isRecordNiConnected && supportThirdApp) {
                    List<PalaceGrid> gridList = new ArrayList<>();
                    if (managerPosition == -1) {
                        List<PalaceGrid> mirrorGridList = buildMirrorAppGrids();
                        if (mirrorGridList != null && mirrorGridList.size() > 0) {
                            gridList.addAll(mirrorGridList);
                        }
                        gridList.add(new PalaceGrid("phoneMirrorManager",
                                getContext().getString(R.string.phone_mirror_app_manager), R.drawable.theme_ivi_home_img_overlay_mirror_manage, PalaceGridItemLocal.class));
                        // A setting entry at index 0 leads to an append rather than an insert at
                        // 0. That keeps the new tiles off the first slot.
                        if (settingPosition > 0) {
                            palaceGridHolder.addPalaceGridList(settingPosition, gridList);
                        } else {
                            palaceGridHolder.addPalaceGridList(gridList);
                        }
                    }
                } else {
                    if (managerPosition >= 0) {
                        Pattern pattern = Pattern.compile("-mirror$");
                        int p;
                        // The search runs again after each removal because indexes shift, and it
                        // stops when no key ending in "-mirror" is left.
                        while ((p = palaceGridHolder.findPositionWithPalaceGrid(pattern)) >= 0) {
                            palaceGridHolder.removePalaceGrid(p);
                        }
                        // The manager is looked up again because the removals above may have moved
                        // it.
                        palaceGridHolder.removePalaceGrid(palaceGridHolder.findPositionWithPalaceGrid("phoneMirrorManager"));
                    }
                }
                int splitMirrorPosition = palaceGridHolder.findPositionWithPalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR);
                L.d(TAG, "onReceivePxcState() find   KEY_SPLIT_MIRROR position:" + splitMirrorPosition);
                if (splitMirrorPosition == -1) {//判断是否添加分屏镜像入口
                    boolean carSupportMirror = PXCService.getInstance(getContext()).getPXCForCar().supportScreenMirroring();
                    boolean isShowSplit = isNiProduct && carSupportMirror;
                    if (!KeyConfig.sdkConfig().supportScreenMirror()) {
                        isShowSplit = false;
                    }
                    L.d(TAG, "onReceivePxcState() isNiProduct:" + isNiProduct + ", carSupportMirror:" + carSupportMirror);
                    if (isShowSplit) {
                        PalaceGrid palaceGrid = new PalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR,
                                getContext().getString(R.string.phone_mirror_projection), R.drawable.theme_ivi_home_ic_phone_mirror, PalaceGridItemSplitMirror.class);
                        // Added at index 0 when missing, matching the front position initCard
                        // gives it.
                        palaceGridHolder.addPalaceGrid(0, palaceGrid);
                    }
                }
                // The response handler ignores the response content and schedules refreshApp, so
                // weather and navi are checked again after the config request returns.
                CustomMadeManager.get().getCustomMade(this::onCustomMadeResponse);
            } else {
                int position = palaceGridHolder.findPositionWithPalaceGrid(PalaceGridItemSplitMirror.KEY_SPLIT_MIRROR);
                if (position >= 0) {
                    L.d(TAG, "onReceivePxcState() remove KEY_SPLIT_MIRROR position:" + position);
                    palaceGridHolder.removePalaceGrid(position);
                }
            }
            L.d(TAG, "onReceivePxcState mPalaceGridHolder = " + palaceGridHolder.getPalaceGridList());
        }
    }

    public MirrorPalaceGridView(Context context) {
        // Each shorter constructor passes defaults on to the three-argument constructor, which
        // does all the setup.
        this(context, null);
    }

    public MirrorPalaceGridView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MirrorPalaceGridView(final Context context, AttributeSet attrs, int defStyleAttr) {
        // initViewPager must run first because it sets palaceGridHolder, which the layer actions
        // and initCard use. The font factory is installed before inflate so that it applies to
        // the inflated views.
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        FontFactory.setFactory(getContext(), inflater);
        inflater.inflate(R.layout.view_phone_palace_grid, this);
        initViewPager();
        initLayerActions();
        initIndicatorView();
        initCard();
        // Registered after initCard has filled the holder, so a switch callback compares VM
        // support against the grid as actually built.
        VMBridge.getImpl().registerVmSwitchStatusCallback(vmSwitchCallback);
    }

    /**
     * Returns null, not an empty list, when there are no app infos, and every caller checks for
     * null. It uses the same "blank" filter and "-mirror" key as the car branch of initCard.
     */
    private List<PalaceGrid> buildMirrorAppGrids() {
        List<PalaceGrid> mirrorGridList = null;
        List<AppInfo> mirrorAppInfoList = AppInfoManager.getInstance().getAllAppInfos();
        if (mirrorAppInfoList != null && mirrorAppInfoList.size() > 0) {
            mirrorGridList = new ArrayList<>();
            for (AppInfo app : mirrorAppInfoList) {
                if ("blank".equals(app.getPackage_name())) {
                    continue;
                }
                String key = app.getPackage_name();
                String title = app.getName();
                PalaceGrid palaceGrid = new PalaceGrid(key + "-mirror", title, PalaceGridItemMirrorApp.class);
                palaceGrid.setObject(app);
                mirrorGridList.add(palaceGrid);
            }
        }
        return mirrorGridList;
    }

    /**
     * Called with a page index from the indicator's selection callback.
     */
    private void setCurrentPage(int position) {
        palaceGridHolder.setCurrentItem(position);
    }

    /**
     * Posts to the main thread with a 200 ms delay, so refreshApp edits the holder on the UI
     * thread whatever thread delivers the response.
     */
    private void onCustomMadeResponse(CustomMadeResponse response) {
        CBThreadPoolExecutor.runOnMainThread(this::refreshApp, 200L);
    }

    /**
     * In the moto home layout a single page hides the indicator. Otherwise the indicator is made
     * visible and rebuilt with one dot per page. Other layouts always rebuild it, adding a leading
     * dot in polymerize mode. For example, 3 pages with page 0 current give 4 dots with dot 1
     * selected.
     */
    private void updateIndicators(boolean supportMotoHome, int pageCount, int currentItem, boolean isPolymerize2) {
        if (supportMotoHome) {
            if (pageCount <= 1) {
                indicatorView.setVisibility(INVISIBLE);
                return;
            }
            indicatorView.setVisibility(VISIBLE);
            indicatorView.createIndicators(pageCount, currentItem);
        } else {
            this.indicatorView.createIndicators(isPolymerize2 ? pageCount + 1 : pageCount, isPolymerize2 ? currentItem + 1 : currentItem);
        }
    }

    private void onLayoutChanged(boolean supportMotoHome, boolean isPolymerize2, int pageCount, int currentItem) {
        L.d(TAG, "onLayoutChanged() pageCount:" + pageCount + " currentItem:" + currentItem);
        if (indicatorView != null) {
            // Posted to the indicator view so the rebuild runs later on its UI queue instead of
            // inside the holder's layout callback.
            indicatorView.post(() -> updateIndicators(supportMotoHome, pageCount, currentItem, isPolymerize2));
        }
    }

    private void initIndicatorView() {
        indicatorView = this.findViewById(R.id.indicator_view);
        if (indicatorView != null) {
            // The polymerize layout's extra leading dot makes dot n stand for page n - 1.
            boolean isPolymerize2 = CustomMadeManager.config().isPolymerize2(getContext());
            // Example: tapping dot 1 selects page 0. Tapping dot 0 passes -1 to setCurrentPage.
            indicatorView.setOnSelectedIndexChanged(i -> setCurrentPage(isPolymerize2 ? i - 1 : i));
        }
    }

    /**
     * Chooses the phone or car layer manager once. Each grid action then creates a layer of the
     * requested class and adds, replaces or replaces-all with it, passing the bundle through.
     */
    private void initLayerActions() {
        final LayerManagerImpl layerManagerImpl;
        if (getContext() instanceof Activity) {
            layerManagerImpl = LayerManager.get().getPhoneImpl();
        } else {
            layerManagerImpl = LayerManager.get().getCarImpl();
        }
        palaceGridHolder.setOnLayerActionListener(new OnLayerActionListener() {
            @Override
            public void onAddLayer(Class<?> cls, Bundle bundle) {
                try {
                    // The class needs a public no-argument constructor. When instantiation fails,
                    // the exception is printed and swallowed and no layer change happens. An
                    // instance that is not a BaseLayer is silently ignored.
                    Object instance = cls.getConstructor().newInstance();
                    if (layerManagerImpl != null && instance instanceof BaseLayer) {
                        layerManagerImpl.add((Layer) instance, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReplaceAllLayer(Class<?> cls, Bundle bundle) {
                try {
                    Object instance = cls.getConstructor().newInstance();
                    if (layerManagerImpl != null && instance instanceof BaseLayer) {
                        layerManagerImpl.replaceAll((Layer) instance, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReplaceLayer(Class<?> cls, Bundle bundle) {
                try {
                    Object instance = cls.getConstructor().newInstance();
                    if (layerManagerImpl != null && instance instanceof BaseLayer) {
                        layerManagerImpl.replace((Layer) instance, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initViewPager() {
        final PalaceGridLayout palaceGridLayout = this.findViewById(R.id.view_pager);
        // The holder obtained here is the one every other method uses, so this must run before
        // initLayerActions, initCard and any callback.
        palaceGridHolder = palaceGridLayout.getHolder();
        PalaceGridSizeUtil.PalaceItemSize palaceItemSize = PalaceGridSizeUtil.getHomePalaceGridSize(getContext());
        palaceGridHolder.setItemSize(palaceItemSize.palaceItemWidth, palaceItemSize.palaceItemHeight,
                palaceItemSize.palaceMinColSpace, palaceItemSize.palaceMinRowSpace);
        palaceGridHolder.setHorizontalMinPageOffset(0.01f);
        // Both flags are read once here and captured by the listeners below, so a later config
        // change does not reach the indicator logic until the view is recreated.
        boolean isPolymerize2 = CustomMadeManager.config().isPolymerize2(getContext());
        boolean supportMotoHome = KeyConfig.sdkConfig().supportMotoHome();
        palaceGridHolder.setOnLayoutChangedListener((pageCount, currentItem) ->
                onLayoutChanged(supportMotoHome, isPolymerize2, pageCount, currentItem));
        palaceGridHolder.setOnPageChangeListener(new OnPageChangeAdapter() {
            private void selectPage(int position) {
                indicatorView.onPageSelected(position);
            }

            private void selectPageNext(int position) {
                indicatorView.onPageSelected(position + 1);
            }

            private void selectPageCurrent(int position) {
                indicatorView.onPageSelected(position);
            }

            @Override
            public void onPageSelected(int position) {
                L.d(TAG, "onPageSelected() position:" + position);
                // Selections are forwarded only while the indicator is visible, which skips the
                // hidden single-page case in the moto home layout.
                if (indicatorView != null && indicatorView.getVisibility() == VISIBLE) {
                    if (supportMotoHome) {
                        indicatorView.postDelayed(() -> selectPage(position), 50);
                    } else {
                        if (isPolymerize2) {
                            // Applies the same +1 offset as updateIndicators, so the selected dot
                            // matches the polymerize layout. The 50 ms delay lets a pending
                            // indicator rebuild, posted from onLayoutChanged, run first.
                            indicatorView.postDelayed(() -> selectPageNext(position), 50);
                        } else {
                            indicatorView.postDelayed(() -> selectPageCurrent(position), 50);
                        }
                    }
                }
            }
        });
    }

    @Override
    public String[] getBizTypes() {
        // The view reports a single business type, "launcher_app".
        return new String[]{"launcher_app"};
    }

    @Override
    public int getCurrentItem() {
        return palaceGridHolder.getCurrentItem();
    }

    /**
     * twinSpace 插入位置
     */
    public int getInsertPosition(VMBridge.InstallAppInfo newAddedInfo) {
        // Finds the new app in the VM main app list and takes the app that follows it. The result
        // is that app's "-twin" tile index, so the new tile lands just before its successor. When
        // the successor has no tile, or the app is last in the list or not in it, the result is
        // the "twinSpace_more" index. The loop stops one short of the end, so the last app never
        // gets a successor. Example: with list [A, B, C] and C's tile at 5, adding B returns 5.
        // The result is -1 when neither tile exists.
        int result = -1;
        List<VMBridge.InstallAppInfo> vmAppList = TwinSpaceMoreAppUtils.getVmMainAppList();
        VMBridge.InstallAppInfo targetApp = null;
        for (int i = 0; i < vmAppList.size() - 1; i++) {
            if (vmAppList.get(i).packageName.equals(newAddedInfo.packageName)) {
                targetApp = vmAppList.get(i + 1);
            }
        }
        if (targetApp != null) {
            int targetPosition = palaceGridHolder.findPositionWithPalaceGrid(targetApp.packageName + "-twin");
            if (targetPosition >= 0) {
                result = targetPosition;
            } else {
                result = palaceGridHolder.findPositionWithPalaceGrid("twinSpace_more");
            }
        } else {
            result = palaceGridHolder.findPositionWithPalaceGrid("twinSpace_more");
        }
        L.d(TAG, "getInsertPosition: " + newAddedInfo.appName + ",result=" + result + ", targetApp=" + targetApp);
        return result;
    }

    @Override
    public int getPageSize() {
        return palaceGridHolder.getPageCount();
    }

    @Override
    public String getStatFriendlyName() {
        return TAG;
    }

    /**
     * Handles recognised voice text by exact match against mirror app names. The first app whose
     * name matches is opened and the text is reported as consumed. With no match, false lets other
     * handlers try.
     */
    @Override
    public boolean mvwSuccess(String data, IProcessInterceptor processInterceptor) {
        L.d(TAG, "text == " + data);
        List<AppInfo> mirrorAppList = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo app : mirrorAppList) {
            if (TextUtils.equals(app.getName(), data)) {
                MirrorAppCard.openApp(getContext(), app);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeleteAppInfo(List<AppInfo> listInfo) {
        if (PalaceGridThirdAppHelper.supportDisplayThirdApp(getContext())) {
            for (AppInfo info : listInfo) {
                palaceGridHolder.removePalaceGrid(info.getPackage_name() + "-mirror");
            }
        }
    }

    @Override
    public void onDestroy() {
        // After this call the holder is released, so no other method should touch the grid again.
        L.d(TAG, "onDestroy()");
        // Undoes the registrations made in initCard, refreshVmList and the constructor, drops a
        // pending rebuild, and clears the holder listeners before releasing the holder.
        handler.removeMessages(0);
        ThemeManager.get().removeThemeChangeListener(this);
        ImDispatcher.get().unregisterTalkieEnableListener(this);
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(vmAppListCallback);
        VmMirrorAppHelper.getInstance().unRegisterDownloadVmAppListener(vmAppDownloadListener);
        palaceGridHolder.setOnPageChangeListener(null);
        palaceGridHolder.setOnLayoutChangedListener(null);
        palaceGridHolder.setOnLayerActionListener(null);
        palaceGridHolder.release();
        if (thirdAppHelper != null) {
            thirdAppHelper.onDestroy();
            thirdAppHelper = null;
        }
        VMBridge.getImpl().unregisterVmSwitchStatusCallback(vmSwitchCallback);
    }

    @Override
    public void onDisplay() {
        if (!displayed) {
            displayed = true;
            L.d(TAG, "onDisplay()");
            MobclickAgent.onPageStart(TAG);
        }
    }

    @Override
    public void onHidden() {
        if (displayed) {
            displayed = false;
            L.d(TAG, "onHidden()");
            MobclickAgent.onPageEnd(TAG);
        }
    }

    @Override
    public void onInsertAppInfo(List<AppInfo> listInfo) {
        // The new tiles use the same "-mirror" key as initCard, so onDeleteAppInfo can remove them
        // later.
        if (PalaceGridThirdAppHelper.supportDisplayThirdApp(getContext())) {
            int position = palaceGridHolder.findPositionWithPalaceGrid("phoneMirrorManager");
            L.d(TAG, "onInsertAppInfo() position:" + position);
            // New mirror apps are inserted in front of the manager entry, which keeps it last in
            // the group. Nothing is inserted while the manager is absent.
            if (position >= 0) {
                List<PalaceGrid> gridList = new ArrayList<>();
                for (AppInfo app : listInfo) {
                    String key = app.getPackage_name();
                    String title = app.getName();
                    PalaceGrid palaceGrid = new PalaceGrid(key + "-mirror", title, PalaceGridItemMirrorApp.class);
                    palaceGrid.setObject(app);
                    gridList.add(palaceGrid);
                }
                palaceGridHolder.addPalaceGridList(position, gridList);
            }
        }
    }

    @Override
    public void onPXCConnectStateChange(boolean connected) {

    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause()");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onPlayImEnd() {

    }

    @Override
    public void onPlayImPause() {

    }

    @Override
    public void onPlayImStart(String text) {

    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The indicator gets the theme directly, while grid items get it only through the
        // broadcast message below.
        if (indicatorView != null) {
            indicatorView.onThemeChanged(theme);
        }
        // Theme changes reach each grid item as a broadcast message with what MSG_THEME_CHANGED.
        Message message = Message.obtain(null, PalaceGridItemBase.MSG_THEME_CHANGED);
        palaceGridHolder.sendMessage2AllItem(message);
    }

    /**
     * Voice is always stopped first. When layers are open they are all popped and the page stays
     * where it is. Only with no layers does the grid return to the first page.
     */
    public void pressHome() {
        int layerCount = LayerManager.get().getLayerCount();
        VoiceStateProxy.get().destroyVoice();
        if (layerCount > 0) {
            LayerManager.get().popAll();
        } else {
            if (palaceGridHolder.getCurrentItem() != 0) {
                palaceGridHolder.setCurrentItem(0);
            }
        }
    }

    @Override
    public void resetPosition() {
        if (palaceGridHolder.getCurrentItem() != 0) {
            palaceGridHolder.setCurrentItem(0);
        }
    }

    @Override
    public void setOnPalaceGridClickListener(OnPalaceGridClickListener onPalaceGridClickListener) {
        palaceGridHolder.setOnPalaceGridClickListener(onPalaceGridClickListener);
    }

    public void setToStarPage() {
        // Fetches the holder through the layout again instead of the field. It sets page 0 even
        // when that page is already current.
        PalaceGridLayout palaceGridLayout = this.findViewById(R.id.view_pager);
        palaceGridLayout.getHolder().setCurrentItem(0);
    }

    public void toHome() {
        // Unlike pressHome, this always pops layers and also returns to the first page, and it
        // leaves voice alone.
        LayerManager.get().popAll();
        if (palaceGridHolder.getCurrentItem() != 0) {
            palaceGridHolder.setCurrentItem(0);
        }
    }
    /**
     * Receives the debounced what-0 message from onReceivePxcState. It is created with a callback
     * on the looper of the thread that builds the view. onDestroy removes any pending message.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            L.d(TAG, "handleMessage()");
            // Tiles are removed from the last index down to 0, so every index still in the loop
            // stays valid after each removal.
            for (int i = palaceGridHolder.getPalaceGridList().size() - 1; i >= 0; i--) {
                palaceGridHolder.removePalaceGrid(i);
            }
            initCard();
            // msg.obj is always the boxed cmd set by onReceivePxcState, so the cast to Integer
            // holds for messages from that path.
            refreshAppIconListWithPxcState((Integer) msg.obj);
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Field initializers run right after super() returns, before the constructor body. So this
     * callback, vmAppDownloadListener and handler already exist when initCard and refreshVmList
     * use them during construction.
     */
    private VmAppListStatusCallback vmAppListCallback = new VmAppListStatusCallback() {
        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appList, VMBridge.InstallAppInfo item, int installStatus) {
            super.onInstallAppStatusChanged(appList, item, installStatus);
            L.d(TAG, "onInstallAppStatusChanged:" + item + "  installStatus=" + installStatus);
            // Failed and not installed take the failure path: a toast is shown and the "-twin" entry
            // is dropped. Installed, has update and installing reposition the entry. Any other state
            // leaves the grid untouched.
            if (item.vmInstallState == VMBridge.InstallAppInfo.STATE_FAILED
                    || item.vmInstallState == VMBridge.InstallAppInfo.STATE_NOT_INSTALLED) {
                MToast.show(getContext(), item.appName + getContext().getString(R.string.vm_app_install_failed));
                palaceGridHolder.removePalaceGrid(item.packageName + "-twin");
            } else if (item.vmInstallState == VMBridge.InstallAppInfo.STATE_INSTALLED || item.vmInstallState == VMBridge.InstallAppInfo.STATE_HAS_UPDATE
                    || item.vmInstallState == VMBridge.InstallAppInfo.STATE_INSTALLING) {
                int targetPosition = getInsertPosition(item);
                int currentPosition = palaceGridHolder.findPositionWithPalaceGrid(item.packageName + "-twin");
                L.d(TAG, "onInstallAppStatusChanged currentPosition=" + currentPosition + " , targetPosition=" + targetPosition);
                // The tile is left in place when there is no valid target, or when it already sits
                // before the target. Example: current 3 and target 5 keep the tile. Current 6 and
                // target 5 remove it and insert it at 5. Current -1 inserts it at the target.
                if (targetPosition < 0 || (currentPosition + 1 <= targetPosition) && currentPosition != -1) {
                    return;
                }
                // Removing first is possible because the early return above covers every case
                // where the tile sits before the target, so the removal never shifts the target
                // index.
                palaceGridHolder.removePalaceGrid(item.packageName + "-twin");
                PalaceGrid twinSpaceApp = new PalaceGrid(item.packageName + "-twin", item.appName, PalaceGridItemTwinSpaceApp.class);
                twinSpaceApp.setObject(item);
                palaceGridHolder.addPalaceGrid(targetPosition, twinSpaceApp);
            }
        }

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> appList) {
            // Rebuilds the twin tiles when a channel list arrives. refreshVmList removes each
            // app's existing tile by key before adding it again.
            super.onReceiveChannel(appList);
            L.d(TAG, "onReceiveChannel: ");
            refreshVmList();
        }

        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> vmList, VMBridge.InstallAppInfo app, int installStatus) {
            super.onUnInstallAppStatusChanged(vmList, app, installStatus);
            L.d(TAG, "onUnInstallAppStatusChanged:" + app + "  installStatus=" + installStatus);
            // Only the not installed and failed states remove the "-twin" entry. Any other state keeps it.
            if (app.vmInstallState == VMBridge.InstallAppInfo.STATE_NOT_INSTALLED
                    || app.vmInstallState == VMBridge.InstallAppInfo.STATE_FAILED) {
                palaceGridHolder.removePalaceGrid(app.packageName + "-twin");
            }
        }

        @Override
        public void onVmListInited(List<VMBridge.InstallAppInfo> app) {
            // Same rebuild as onReceiveChannel, run once the VM app list has been initialised.
            super.onVmListInited(app);
            L.d(TAG, "onVmListInited: ");
            refreshVmList();
        }
    };
    private VMBridge.VmAppDownloadListener vmAppDownloadListener = new VMBridge.VmAppDownloadListener() {
        @Override
        public void onAppDownloadBegin(VMBridge.InstallAppInfo item) {
            L.d(TAG, "onAppDownloadBegin:" + item);
            int targetPosition = getInsertPosition(item);
            if (targetPosition < 0 || palaceGridHolder.findPositionWithPalaceGrid(item.packageName + "-twin") >= 0) {
                return;
            }
            PalaceGrid twinSpaceApp = new PalaceGrid(item.packageName + "-twin", item.appName, PalaceGridItemTwinSpaceApp.class);
            twinSpaceApp.setObject(item);
            palaceGridHolder.addPalaceGrid(targetPosition, twinSpaceApp);
        }

        @Override
        public void onAppDownloadError(VMBridge.InstallAppInfo item, Throwable throwable) {
            L.e(TAG, "onAppDownloadError:" + item + ", throwable:" + throwable);
            MToast.show(R.string.down_load_error);
            // A failed install removes the entry. Otherwise the item gets MSG_NET_ERROR for a
            // SocketException or UnknownHostException and MSG_PAUSED for any other error, the same
            // code as a pause.
            if (item.vmInstallState == VMBridge.InstallAppInfo.STATE_FAILED) {
                palaceGridHolder.removePalaceGrid(item.packageName + "-twin");
            } else {
                Message message = new Message();
                message.what = ((throwable instanceof SocketException) || (throwable instanceof UnknownHostException))
                        ? PalaceGridItemTwinSpaceApp.MSG_NET_ERROR : PalaceGridItemTwinSpaceApp.MSG_PAUSED;
                palaceGridHolder.sendMessage2Item(item.packageName + "-twin", message);
            }
        }

        @Override
        public void onAppDownloadPaused(VMBridge.InstallAppInfo item, int progress) {
            L.d(TAG, "onAppDownloadPaused:" + item.appName);
            Message message = new Message();
            message.what = PalaceGridItemTwinSpaceApp.MSG_PAUSED;
            palaceGridHolder.sendMessage2Item(item.packageName + "-twin", message);
        }

        @Override
        public void onAppDownloadProgress(VMBridge.InstallAppInfo item, int progress) {
            L.d(TAG, "onAppDownloadProgress:" + item.appName + "   progress=" + progress);
            Message message = new Message();
            message.what = PalaceGridItemTwinSpaceApp.MSG_PROGRESS;
            // The item receives the progress value in arg1 with MSG_PROGRESS.
            message.arg1 = progress;
            palaceGridHolder.sendMessage2Item(item.packageName + "-twin", message);
        }

        @Override
        public void onAppDownloadSuccess(VMBridge.InstallAppInfo item) {
            L.d(TAG, "onAppDownloadSuccess:" + item);
        }
    };
}
