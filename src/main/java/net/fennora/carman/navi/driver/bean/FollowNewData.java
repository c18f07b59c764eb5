/*
 * Immutable holder of a followed route's destination. The four values are set once in the
 * constructor and only read through getters, so a change means building a new instance.
 */
package net.fennora.carman.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * The destination of the followed route: its name, end point, city code and district.
 */
public class FollowNewData {
    private final String addressName;
    private final LatLng endPoint;
    private final String cityCode;
    private final String district;

    public FollowNewData(String addressName, LatLng endPoint, String cityCode, String district) {
        this.addressName = addressName;
        this.endPoint = endPoint;
        this.cityCode = cityCode;
        this.district = district;
    }

    public String getAddressName() { return addressName; }
    public LatLng getEndPoint() { return endPoint; }
    public String getCityCode() { return cityCode; }
    public String getDistrict() { return district; }
}
