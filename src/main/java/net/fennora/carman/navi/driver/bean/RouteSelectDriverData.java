package net.fennora.carman.navi.driver.bean;

import com.amap.api.navi.model.NaviLatLng;

/**
 * A route to plan: from the start to the end point, whose name is the address.
 */
public class RouteSelectDriverData {
    private NaviLatLng start;
    private NaviLatLng end;
    private String address;

    public NaviLatLng getStart() {
        return start;
    }

    public void setStart(NaviLatLng start) {
        this.start = start;
    }

    public NaviLatLng getEnd() {
        return end;
    }

    public void setEnd(NaviLatLng end) {
        this.end = end;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
