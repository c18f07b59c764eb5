package net.fennora.carman.navi.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;
import net.fennora.carman.utils.SpUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's location for the map pages: the last fix (set, or delivered by a one-shot LBS
 * request), else the last known fix of Android's LocationManager.
 */
public class LocationProviderProxy {
    private static final String TAG = "LocationProviderProxy";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final LocationProviderProxy INSTANCE = new LocationProviderProxy();
    private final List<ILocationListener> lbsListeners = new CopyOnWriteArrayList<>();
    private volatile LocationInfo current;
    /** The LocationManager a one-shot request is pending on, or null. */
    private LocationManager requestedOn;

    /** Gets each fix of a one-shot LBS request it was added for, on the main thread. */
    public static class ILocationListener {
        public void onLbsLocationProvider(LocationInfo info) {
        }
    }

    private final LocationListener onceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationManager lm = requestedOn;
            if (lm != null) lm.removeUpdates(this);
            requestedOn = null;
            LocationInfo info = toInfo(location);
            L.d(TAG, "lbs fix " + info.latitude + "," + info.longitude);
            setCurrentLocation(info);
            for (ILocationListener listener : lbsListeners) {
                listener.onLbsLocationProvider(info);
            }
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

    public static LocationProviderProxy get() {
        return INSTANCE;
    }

    /** The current fix, or null when there is none. */
    public LocationInfo getCurrentLocation() {
        LocationInfo info = current;
        if (info != null) return info;
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) return null;
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location l = locationManager().getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            L.e(TAG, e);
        }
        return best == null ? null : toInfo(best);
    }

    /**
     * Sets the current fix (a run without a location source sets one here; null forgets it). A
     * fix with a city code makes it the saved current city.
     */
    public void setCurrentLocation(LocationInfo info) {
        current = info;
        if (info != null && !TextUtils.isEmpty(info.cityCode)) {
            SpUtil.put(MainApplication.getInstance(), SpUtil.KEY_CITY_CODE, info.cityCode);
        }
    }

    /**
     * Asks the enabled providers for one fix; the listener (until removed) gets it on the main
     * thread. Without the location permission or an enabled provider nothing comes.
     */
    public void startLbsOnce(ILocationListener listener) {
        if (listener != null && !lbsListeners.contains(listener)) lbsListeners.add(listener);
        CBThreadPoolExecutor.runOnMainThread(this::requestOnce);
    }

    public void removeLbsLocationProviderListener(ILocationListener listener) {
        lbsListeners.remove(listener);
    }

    private void requestOnce() {
        LocationManager lm = locationManager();
        if (requestedOn == lm) return;
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            L.d(TAG, "startLbsOnce: no location permission");
            return;
        }
        try {
            for (String provider : PROVIDERS) {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 0L, 0f, onceListener, Looper.getMainLooper());
                    requestedOn = lm;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            L.e(TAG, e);
        }
        if (requestedOn != lm) L.d(TAG, "startLbsOnce: no location provider enabled");
    }

    private static LocationManager locationManager() {
        return (LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    private static LocationInfo toInfo(Location location) {
        LocationInfo info = new LocationInfo(0);
        info.setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        info.angle = location.getBearing();
        return info;
    }
}
