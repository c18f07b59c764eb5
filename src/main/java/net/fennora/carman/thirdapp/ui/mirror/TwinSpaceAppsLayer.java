/*
 * Shows the twin space's apps in the shared manager layout and keeps them current. onCreate builds
 * the adapter, registers a callback with VmMirrorAppHelper and does a first refresh. After that,
 * each list or install event rebuilds all pages from TwinSpaceManager.getApps. onDestroy
 * unregisters the callback, and a tap maps the app's status to one manager action.
 */
package net.fennora.carman.thirdapp.ui.mirror;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.twinspace.TwinSpaceApp;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;
import net.fennora.carman.mirror.vm.VmAppListStatusCallback;
import net.fennora.carman.mirror.vm.VmMirrorAppHelper;
import net.fennora.carman.thirdapp.R;

import java.util.List;

/**
 * The twin space's apps in pages, each with where it stands (powering the twin space on when it is
 * installed but off). A tap installs, downloads, pauses or uninstalls, as the app stands.
 */
public class TwinSpaceAppsLayer extends MirrorManagerAppBaseLayer {
    private AppPageAdapter<TwinSpaceApp> adapter;
    /**
     * Every VM event triggers the same full refresh; the lists passed in are ignored in favour of
     * the manager's own list.
     */
    private final VmAppListStatusCallback listCallback = new VmAppListStatusCallback() {
        @Override
        public void onInstallAppStatusChanged(List<VMBridge.InstallAppInfo> appList, VMBridge.InstallAppInfo item, int installStatus) {
            refresh();
        }

        @Override
        public void onReceiveChannel(List<VMBridge.InstallAppInfo> appList) {
            refresh();
        }

        @Override
        public void onUnInstallAppStatusChanged(List<VMBridge.InstallAppInfo> vmList, VMBridge.InstallAppInfo app, int installStatus) {
            refresh();
        }

        @Override
        public void onVmListInited(List<VMBridge.InstallAppInfo> appList) {
            refresh();
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.layer_mirror_app_manager;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        ((TextView) root.findViewById(R.id.tv_title)).setText(R.string.twin_space_apps);
        initPage();
        // These labels are indexed by TwinSpaceAppStatus ordinal, so the array must follow the
        // enum's declaration order and have an entry for each value.
        String[] states = getResources().getStringArray(R.array.twin_space_app_states);
        adapter = new AppPageAdapter<TwinSpaceApp>(this) {
            @Override
            void bind(TwinSpaceApp app, ImageView icon, TextView name) {
                try {
                    icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(app.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    icon.setImageResource(R.drawable.theme_ivi_home_ic_virhome);
                }
                // For example, an app "X" whose status has ordinal 2 shows "X " followed by
                // states[2]; a null status shows the name with a trailing space.
                name.setText(app.getAppName() + " " + (app.getStatus() == null ? "" : states[app.getStatus().ordinal()]));
            }

            @Override
            void onClick(TwinSpaceApp app) {
                act(app);
            }
        };
        viewPager.setAdapter(adapter);
        vIndicator.setOnSelectedIndexChanged(viewPager::setCurrentItem);
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(listCallback);
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        // Boots the twin space only when its ROM is installed and it is not already running.
        if (manager != null && manager.isRomInstall() && !manager.isTwinSpaceRunning()) manager.powerOnTwinSpace();
        // adapter is already assigned here, which refresh depends on because it calls setPages on
        // it.
        refresh();
    }

    @Override
    public void onDestroy() {
        // After this, VM events no longer call refresh on this layer.
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(listCallback);
        super.onDestroy();
    }

    private void refresh() {
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        if (manager == null) return;
        adapter.setPages(convertPageList(manager.getApps()));
        // Rebuilds the indicators with the pager's current index kept selected.
        vIndicator.createIndicators(pageCount, viewPager.getCurrentItem());
    }

    private static void act(TwinSpaceApp app) {
        TwinSpaceManager manager = EcManager.getTwinSpaceManager();
        TwinSpaceAppStatus status = app.getStatus();
        // Without a manager or a known status, a tap does nothing.
        if (manager == null || status == null) return;
        switch (status) {
            // An installed app with no pending update is uninstalled on tap.
            case INSTALL_ED:
                manager.unInstallApp(app);
                break;
            case UN_INSTALL:
            // An app missing from the twin space, or one with an update, is installed.
            case INSTALL_ED_HAS_UPDATE:
                manager.installApp(app);
                break;
            case UN_INSTALL_ON_PHONE:
                // The market type flag picks an install through the market; any other app is
                // downloaded.
                if ((app.getType() & TwinSpaceApp.TYPE_MARKET) != 0) manager.installAppByMarker(app);
                else manager.installAppByDownload(app);
                break;
            case DOWNLOADING:
                // A tap pauses a running download, and a tap on a paused one resumes it through
                // installAppByDownload.
                manager.pauseDownloadApp(app);
                break;
            case PAUSED:
                manager.installAppByDownload(app);
                break;
            // Any other status ignores the tap.
            default:
                break;
        }
    }
}
