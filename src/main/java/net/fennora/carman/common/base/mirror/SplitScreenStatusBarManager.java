/*
 * Decides whether the home and layer (split-screen) status bars of the mirrored screen should
 * show, and pushes that decision to registered views. State comes from client info, MVW status
 * changes and an asynchronously fetched custom-made response that is applied on the main thread.
 * Each change recomputes a banner flag and a home-banner flag per surface. Display callbacks get
 * the two flags OR-ed together, and content callbacks get them separately. LHU configurations
 * force the banners on, while DA products clear all state and notify nobody.
 */
package net.fennora.carman.common.base.mirror;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.bridge.EngineBridge;
import net.fennora.carman.common.CustomMadeManager;
import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.httpapi.response.CustomMadeResponse;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.Config;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.OrientationManager;

public class SplitScreenStatusBarManager {
    private static final String TAG = "SplitScreenStatusBarManager";

    /**
     * The notify methods iterate over a copy of these lists, so a callback may add or remove
     * itself while being notified. ArrayList allows duplicates, so a callback added twice is
     * notified twice, and each remove drops one occurrence.
     */
    private final List<StatusBarDisplayCallback> homeDisplayCallbacks = new ArrayList<>();
    private final List<StatusBarDisplayCallback> layerDisplayCallbacks = new ArrayList<>();

    /**
     * topBannerShown drives the home surface and subTopBannerShown drives the layer surface; both
     * come from the custom-made response or are forced true on LHU.
     */
    private boolean topBannerShown;
    private boolean subTopBannerShown;
    /**
     * supportMvw, supportVrText and mvwOpen combine into the home-banner condition recomputed in
     * every notify method.
     */
    private boolean supportMvw;
    private boolean supportVrText;
    private boolean mvwOpen;

    private final Context context;
    /**
     * Only one content callback exists per surface; setting a new one replaces the old, and while
     * it is null that surface's content notification is skipped.
     */
    private StatusBarContentCallback homeContentCallback;
    private StatusBarContentCallback layerContentCallback;
    private static SplitScreenStatusBarManager instance;

    private SplitScreenStatusBarManager() {
        context = MainApplication.getInstance();
    }

    /**
     * Created lazily on first call, holding the application instance as its context.
     */
    public static SplitScreenStatusBarManager get() {
        if (instance == null) {
            synchronized (SplitScreenStatusBarManager.class) {
                if (instance == null) {
                    instance = new SplitScreenStatusBarManager();
                }
            }
        }
        return instance;
    }

    public void onPxcDisconnect() {
    }

    /**
     * On LHU the MVW flags are left as they were and all four notifications fire at once. On DA
     * every flag is cleared and nothing is notified. Otherwise the MVW flags are stored and
     * notifications wait until the custom-made response arrives.
     */
    public void onReceiveClientInfo(boolean isOpenMVW, final boolean supportVrText) {
        if (Config.isLHU()) {
            this.topBannerShown = true;
            this.subTopBannerShown = true;
            notifyHomeStatusBar();
            notifyHomeContent();
            notifyLayerStatusBar();
            notifyLayerContent();
            return;
        }
        if (PXCService.getInstance(context).getPXCForCar().isDAProduct()) {
            this.topBannerShown = false;
            this.subTopBannerShown = false;
            this.supportMvw = false;
            this.mvwOpen = false;
            this.supportVrText = false;
            return;
        }
        supportMvw = EngineBridge.getImpl().supportGlobalMVW();
        this.mvwOpen = isOpenMVW;
        this.supportVrText = supportVrText;
        CustomMadeManager.get().getCustomMade(this::postCustomMade);
    }

    /**
     * LHU and DA ignore the change; otherwise only mvwOpen changes, and every listener is
     * re-notified with the banner flags unchanged.
     */
    public void onMVWStatusChanged(boolean isOpenMVW) {
        if (Config.isLHU()) {
            return;
        }
        if (PXCService.getInstance(context).getPXCForCar().isDAProduct()) {
            return;
        }
        this.mvwOpen = isOpenMVW;
        L.d(TAG, String.format("onMVWStatusChanged() showTopBanner:%s showSubTopBanner:%s supportMVW:%s isOpenMVW:%s supportVRText:%s",
                topBannerShown, subTopBannerShown, supportMvw, mvwOpen, supportVrText));
        notifyHomeStatusBar();
        notifyHomeContent();
        notifyLayerStatusBar();
        notifyLayerContent();
    }

    /**
     * The new callback, and every other home callback, is notified at once with the current state;
     * on LHU topBannerShown is set first so it receives true.
     */
    public void addHomeDisplayCallback(StatusBarDisplayCallback callback) {
        homeDisplayCallbacks.add(callback);
        if (Config.isLHU()) {
            topBannerShown = true;
        }
        notifyHomeStatusBar();
    }

    public void removeHomeDisplayCallback(StatusBarDisplayCallback callback) {
        this.homeDisplayCallbacks.remove(callback);
    }

    public void addLayerDisplayCallback(StatusBarDisplayCallback callback) {
        layerDisplayCallbacks.add(callback);
        if (Config.isLHU()) {
            subTopBannerShown = true;
        }
        notifyLayerStatusBar();
    }

    public void removeLayerDisplayCallback(StatusBarDisplayCallback callback) {
        this.layerDisplayCallbacks.remove(callback);
    }

    /**
     * Pushes the current state to the new callback immediately, so registration order relative to
     * client info does not matter.
     */
    public void setHomeStatusBarContentCallback(StatusBarContentCallback callback) {
        homeContentCallback = callback;
        notifyHomeContent();
    }

    public void setLayerStatusBarContentCallback(StatusBarContentCallback callback) {
        layerContentCallback = callback;
        notifyLayerContent();
    }

    /**
     * Returns a dimension resource id, not pixels, and 0 when no bar is needed. Here supportMvw or
     * mvwOpen alone is enough, unlike the home-banner test in the notify methods. Example:
     * subTopBannerShown=false, supportMvw=true on a square mirror screen gives
     * height_split_screen_status_bar_square.
     */
    public int getLayerStatusBarHeightResId() {
        if (subTopBannerShown || supportMvw || mvwOpen) {
            if (OrientationManager.get().getMirrorScreenType() == OrientationManager.SCREEN_TYPE_SQUARE) {
                return R.dimen.height_split_screen_status_bar_square;
            } else {
                return R.dimen.h_status;
            }
        }
        return 0;
    }

    /**
     * Runs applyCustomMade on the main thread, so the banner fields are written and listeners are
     * called there.
     */
    private void postCustomMade(CustomMadeResponse response) {
        CBThreadPoolExecutor.runOnMainThread(() -> applyCustomMade(response));
    }

    /**
     * Only the two banner flags are taken from the response; the MVW flags keep the values stored
     * by onReceiveClientInfo.
     */
    private void applyCustomMade(CustomMadeResponse response) {
        this.topBannerShown = response.showTopBanner();
        this.subTopBannerShown = response.showSubTopBanner();
        L.d(TAG, String.format("onReceiveClientInfo() onSuccess showTopBanner:%s showSubTopBanner:%s supportMVW:%s isOpenMVW:%s supportVRText:%s",
                topBannerShown, subTopBannerShown, supportMvw, mvwOpen, supportVrText));
        notifyHomeStatusBar();
        notifyHomeContent();
        notifyLayerStatusBar();
        notifyLayerContent();
    }

    private void notifyHomeStatusBar() {
        final boolean showTopBanner = this.topBannerShown;
        // Example: supportMvw=true, mvwOpen=true, supportVrText=false and VR not disabled gives
        // true, so callbacks are told to show even when topBannerShown is false.
        final boolean showHomeBanner = (supportMvw && mvwOpen && !supportVrText && !EngineBridge.getImpl().disableVr());

        List<StatusBarDisplayCallback> callbacks = new ArrayList<>(homeDisplayCallbacks);
        for (StatusBarDisplayCallback callback : callbacks) {
            callback.onStatusBarDisplay(showTopBanner || showHomeBanner);
        }
    }

    private void notifyLayerStatusBar() {
        final boolean showSubTopBanner = this.subTopBannerShown;
        final boolean showHomeBanner = (supportMvw && mvwOpen && !supportVrText && !EngineBridge.getImpl().disableVr());

        List<StatusBarDisplayCallback> callbacks = new ArrayList<>(layerDisplayCallbacks);
        for (StatusBarDisplayCallback callback : callbacks) {
            callback.onStatusBarDisplay(showSubTopBanner || showHomeBanner);
        }
    }

    /**
     * Unlike display callbacks, the content callback receives both flags separately so it can
     * choose which banner content to show.
     */
    private void notifyHomeContent() {
        if (homeContentCallback != null) {
            final boolean showTopBanner = this.topBannerShown;
            final boolean showHomeBanner = (supportMvw && mvwOpen && !supportVrText && !EngineBridge.getImpl().disableVr());
            homeContentCallback.onShowContent(showTopBanner, showHomeBanner);
        }
    }

    private void notifyLayerContent() {
        if (layerContentCallback != null) {
            final boolean showSubTopBanner = this.subTopBannerShown;
            final boolean showHomeBanner = (supportMvw && mvwOpen && !supportVrText && !EngineBridge.getImpl().disableVr());
            layerContentCallback.onShowContent(showSubTopBanner, showHomeBanner);
        }
    }

}
