package net.fennora.carman.navi;

import android.view.View;

import net.fennora.carman.common.base.mirror.BaseLayer;

/**
 * The phone's map as a layer of the phone's layer stack (the home grid's navi tile, a planned
 * route): a NewMapView in the host's context, which is a BaseActivity. Back goes through the map.
 */
public class NewMapLayer extends BaseLayer {
    private NewMapView mapView;

    @Override
    protected int getLayoutId() {
        return R.layout.layer_new_map;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        mapView = (NewMapView) root;
    }

    public NewMapView getMapView() {
        return mapView;
    }

    @Override
    public boolean onBackPressed() {
        return mapView.onBackPressed();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }
}
