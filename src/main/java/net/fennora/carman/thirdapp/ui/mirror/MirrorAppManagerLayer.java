/*
 * Fills the shared manager layout with the phone's launcher apps. onCreate picks the title by
 * whether the layer runs in an Activity, sets up the grid with initPage, drops placeholder
 * entries, and pages the rest with convertPageList. It then attaches an adapter whose bind loads
 * each icon and whose tap passes the app to MirrorAppCard.openApp. The app list is read only once,
 * at creation, so apps installed later do not appear until the layer is created again.
 */
package net.fennora.carman.thirdapp.ui.mirror;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.carman.mirror.MirrorAppCard;
import net.fennora.carman.thirdapp.R;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.present.AppInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The mirror-app manager: the phone's third-party apps in pages; a tap opens one for the car.
 */
public class MirrorAppManagerLayer extends MirrorManagerAppBaseLayer {

    @Override
    protected int getLayoutId() {
        return R.layout.layer_mirror_app_manager;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        ((TextView) root.findViewById(R.id.tv_title)).setText(getContext() instanceof Activity
                ? R.string.phone_mirror_app_manager : R.string.phone_app_manager);
        initPage();
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo app : AppInfoManager.getInstance().getAllAppInfos()) {
            if (!"blank".equals(app.getPackage_name())) apps.add(app);
        }
        AppPageAdapter<AppInfo> adapter = new AppPageAdapter<AppInfo>(this) {
            @Override
            void bind(AppInfo app, ImageView icon, TextView name) {
                PackageManager pm = getContext().getPackageManager();
                try {
                    icon.setImageDrawable(pm.getApplicationIcon(app.getPackage_name()));
                } catch (PackageManager.NameNotFoundException e) {
                    // An app that was removed after the list was read falls back to the system's
                    // default activity icon.
                    icon.setImageDrawable(pm.getDefaultActivityIcon());
                }
                name.setText(app.getName());
            }

            @Override
            void onClick(AppInfo app) {
                MirrorAppCard.openApp(getContext(), app);
            }
        };
        adapter.setPages(convertPageList(apps));
        viewPager.setAdapter(adapter);
        // Shows one indicator per page with the first selected; changing the selected indicator
        // moves the pager to that page.
        vIndicator.createIndicators(pageCount, 0);
        vIndicator.setOnSelectedIndexChanged(viewPager::setCurrentItem);
    }
}
