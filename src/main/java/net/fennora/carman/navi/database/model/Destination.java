package net.fennora.carman.navi.database.model;

import com.amap.api.maps.model.LatLng;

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
}
