package net.fennora.carman.navi.presenter.inter.listener;

import com.amap.api.navi.model.AMapNaviLocation;

/**
 * Hears each fix of the followed (GPS) position, on the main thread.
 */
public interface IFollowLocationListener {
    void onGpsLocationProvider(AMapNaviLocation location);
}
