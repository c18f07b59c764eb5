package net.fennora.carman.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * A talkie room's destination, with the user's current point for the distance to it.
 */
public class RoomDestination {
    private final LatLng point;
    private final String address;
    private LatLng currentPoint;

    public RoomDestination(LatLng point, String address) {
        this.point = point;
        this.address = address;
    }

    public LatLng getPoint() {
        return point;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getCurrentPoint() {
        return currentPoint;
    }

    public void setCurrentPoint(LatLng currentPoint) {
        this.currentPoint = currentPoint;
    }
}
