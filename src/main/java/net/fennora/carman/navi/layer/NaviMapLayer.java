package net.fennora.carman.navi.layer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.carman.common.base.mirror.BaseLayer;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.layer.helper.MirrorImHelper;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.L;

/**
 * The car's map (the car grid's navi tile): a stack of car map pages in fl_map_view, starting on
 * the base page, the map at the current fix. Back pops the stack down to it.
 */
public class NaviMapLayer extends BaseLayer implements MirrorMapDriverHost {
    private MirrorMapDriverManager manager;
    private MirrorImHelper imHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.layer_navi_map;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        imHelper = new MirrorImHelper();
        manager = new MirrorMapDriverManager(this);
        manager.add(new CarMapDriver());
    }

    @Override
    public ViewGroup getContainer(int id) {
        return getRoot().findViewById(id);
    }

    @Override
    public MirrorImHelper getImHelper() {
        return imHelper;
    }

    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle data) {
        L.d(TAG(), "result " + requestCode + " " + resultCode);
    }

    public MirrorMapDriverManager getManager() {
        return manager;
    }

    /** True when a car map page handled back (the base page stays). */
    public boolean onBackPressed() {
        return manager.onBackPressed();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        manager.dispatchThemeChanged(theme);
    }

    @Override
    public void onDestroy() {
        manager.onDestroy();
        imHelper.release();
    }
}
