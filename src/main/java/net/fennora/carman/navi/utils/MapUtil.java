package net.fennora.carman.navi.utils;

import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.NaviLatLng;

/**
 * Map helpers.
 */
public class MapUtil {
    /** Great-circle distance between the two points in metres. */
    public static float calculateTowPointDistance(NaviLatLng a, NaviLatLng b) {
        double p1 = Math.toRadians(a.getLatitude()), p2 = Math.toRadians(b.getLatitude());
        double dp = p2 - p1, dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (float) (6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }

    /** Takes the marker off its map; null is ignored. */
    public static void onDestroyMarker(Marker marker) {
        if (marker != null) marker.remove();
    }
}
