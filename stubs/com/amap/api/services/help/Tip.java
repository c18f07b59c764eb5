package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap search SDK's input tip (its search server cannot be reached here): a
 * place (POI id and point) or a line without a point.
 */
public class Tip {
    private final String poiID, name, district, adcode, address;
    private final LatLonPoint point;

    Tip(String poiID, String name, String district, String adcode, String address, LatLonPoint point) {
        this.poiID = poiID;
        this.name = name;
        this.district = district;
        this.adcode = adcode;
        this.address = address;
        this.point = point;
    }

    public String getPoiID() { return poiID; }
    public String getName() { return name; }
    /** Province, city and district run together. */
    public String getDistrict() { return district; }
    public String getAdcode() { return adcode; }
    public String getAddress() { return address; }
    /** Null for a tip that is not a place. */
    public LatLonPoint getPoint() { return point; }

    @Override
    public String toString() {
        return name + " " + district + " " + poiID + " " + point;
    }
}
