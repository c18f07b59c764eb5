package net.fennora.carman.navi.database.model;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

/**
 * The saved home (type 0) or company (type 1) destination: a row of UserDestinationsDao.
 */
public class Destination {
    private final double lat;
    private final double lon;
    private final String dest_address;

    public Destination(double lat, double lon, String destAddress) {
        this.lat = lat;
        this.lon = lon;
        this.dest_address = destAddress;
    }

    public String getDest_address() {
        return dest_address;
    }

    public LatLng getPoint() {
        return new LatLng(lat, lon);
    }

    /** The point as a route end. */
    public NaviLatLng getLocation() {
        return new NaviLatLng(lat, lon);
    }
}
