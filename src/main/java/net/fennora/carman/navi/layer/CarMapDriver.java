package net.fennora.carman.navi.layer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The car map layer's base page: the map at the current fix.
 */
public class CarMapDriver extends MirrorMapDriver {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return new FrameLayout(inflater.getContext());
    }
}
