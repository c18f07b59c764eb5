package net.fennora.carman.navi;

import android.os.Bundle;
import android.view.View;

import net.fennora.carman.common.base.mirror.BaseLayer;

/**
 * The phone's map as a layer of the phone's layer stack (the home grid's navi tile, a planned
 * route): a NewMapView in the host's context, which is a BaseActivity. Back goes through the map.
 * With talkieArgs() it opens on the talkie, as the follow map's 对讲 button does.
 */
public class NewMapLayer extends BaseLayer {
    private static final String ARG_TALKIE = "talkie";
    private NewMapView mapView;

    @Override
    protected int getLayoutId() {
        return R.layout.layer_new_map;
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        mapView = (NewMapView) root;
        if (getArguments() != null && getArguments().getBoolean(ARG_TALKIE)) root.findViewById(R.id.btn_follow_group).performClick();
    }

    public static Bundle talkieArgs() {
        Bundle args = new Bundle();
        args.putBoolean(ARG_TALKIE, true);
        return args;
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
