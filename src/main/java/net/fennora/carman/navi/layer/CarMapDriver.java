package net.fennora.carman.navi.layer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;

import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;

/**
 * The car map layer's base page: the map at the current fix.
 */
public class CarMapDriver extends MirrorMapDriver {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        MapView map = new MapView(inflater.getContext());
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        if (here != null) map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(here.point, 15));
        return map;
    }
}
