/*
 * Turns platform location fixes into app locations for as long as anyone listens. startFollow
 * registers the listener and, on the first call that can, starts updates. stopFollow takes updates
 * down when the last listener leaves. `following` tells the two apart: it is non-null only while
 * updates are requested.
 */
package net.fennora.carman.navi.presenter;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the phone's position while someone listens: every fix of the enabled providers becomes
 * the current location (LocationProviderProxy) and reaches the listeners. Main thread.
 */
public class NaviDataManager {
    private static final String TAG = "NaviDataManager";
    private static final NaviDataManager INSTANCE = new NaviDataManager();
    private final CopyOnWriteArrayList<IFollowLocationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The manager holding the live requests, or null when none are active. It stays null after a
     * missing permission or with no provider enabled, so the next startFollow call from any
     * listener tries again.
     */
    private LocationManager following;

    /**
     * One listener object serves both providers, so the single removeUpdates in stopFollow cancels
     * both requests.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static NaviDataManager get() {
        return INSTANCE;
    }

    public void startFollow(IFollowLocationListener listener) {
        // The listener is kept even when updates cannot start yet. addIfAbsent means registering
        // the same listener twice still needs only one stopFollow.
        listeners.addIfAbsent(listener);
        if (following != null) return;
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            L.d(TAG, "startFollow: no location permission");
            return;
        }
        LocationManager lm = (LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        try {
            // Every enabled provider is requested, GPS then network: at most one fix per 1000 ms
            // each, with no minimum distance, delivered on the main looper.
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.isProviderEnabled(p)) {
                    lm.requestLocationUpdates(p, 1000L, 0f, locationListener, Looper.getMainLooper());
                    // Set only once a provider was actually requested.
                    following = lm;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            L.e(TAG, e);
        }
    }

    public void stopFollow(IFollowLocationListener listener) {
        listeners.remove(listener);
        // Updates stop only when the list is empty, whichever listener left last.
        if (listeners.isEmpty() && following != null) {
            following.removeUpdates(locationListener);
            following = null;
        }
    }

    private void onFix(Location location) {
        LocationInfo info = new LocationInfo(0);
        info.setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        info.angle = location.getBearing();
        // The current location is stored before any listener is called.
        LocationProviderProxy.get().setCurrentLocation(info);
        AMapNaviLocation fix = new AMapNaviLocation();
        fix.setCoord(new NaviLatLng(location.getLatitude(), location.getLongitude()));
        fix.setBearing(location.getBearing());
        // CopyOnWriteArrayList iterates a snapshot, so a listener that calls stopFollow during its
        // callback does not disturb this loop.
        for (IFollowLocationListener l : listeners) l.onGpsLocationProvider(fix);
    }
}
