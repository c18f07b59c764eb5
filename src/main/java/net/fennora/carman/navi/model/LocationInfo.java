package net.fennora.carman.navi.model;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

/**
 * A location and what is known of its address. As a lookup result, code is 1 while querying, 0
 * when found and 404 when not (errorDescription then says why).
 */
public class LocationInfo {
    public int code;
    public String errorDescription;
    public double latitude;
    public double longitude;
    public LatLng point;
    /** The same point as a route point. */
    public NaviLatLng naviPoint;
    /** Bearing in degrees. */
    public float angle;
    public String address;
    public String province;
    public String city;
    public String district;
    public String cityCode;
    public String street;
    public String streetNum;
    public String poiName;

    public LocationInfo() {
    }

    public LocationInfo(int code) {
        this.code = code;
    }

    /** Sets the point, its route point and the coordinates with it. */
    public void setPoint(LatLng point) {
        this.point = point;
        this.latitude = point.latitude;
        this.longitude = point.longitude;
        this.naviPoint = new NaviLatLng(point.latitude, point.longitude);
    }
}
