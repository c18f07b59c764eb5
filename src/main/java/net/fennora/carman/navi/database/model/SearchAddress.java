package net.fennora.carman.navi.database.model;

import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * A place as the destination pages keep it: a row of the favourites or the history table, or a
 * search result. Type 0 is a typed keyword, 1 a keyword-like tip without a point, 2 a POI with a
 * location. The point is kept as the two coordinate strings; favorite is not stored.
 */
public class SearchAddress {
    private int _id;
    private String name;
    private String point_latitude;
    private String point_longitude;
    private String ad_code;
    private String district;
    private String poi_id;
    private int isStick;
    private int type;
    private boolean favorite;

    public int get_id() { return _id; }
    public void set_id(int _id) { this._id = _id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPoint_latitude() { return point_latitude; }
    public void setPoint_latitude(String point_latitude) { this.point_latitude = point_latitude; }
    public String getPoint_longitude() { return point_longitude; }
    public void setPoint_longitude(String point_longitude) { this.point_longitude = point_longitude; }
    public String getAd_code() { return ad_code; }
    public void setAd_code(String ad_code) { this.ad_code = ad_code; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getPoi_id() { return poi_id; }
    public void setPoi_id(String poi_id) { this.poi_id = poi_id; }
    public int getIsStick() { return isStick; }
    public void setIsStick(int isStick) { this.isStick = isStick; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    /** The point from the coordinate strings; null when either is unset or not a number. */
    public LatLonPoint getPoint() {
        try {
            return new LatLonPoint(Double.parseDouble(point_latitude), Double.parseDouble(point_longitude));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** The point as a route point; null when unset. */
    public NaviLatLng getNaviPoint() {
        LatLonPoint p = getPoint();
        return p == null ? null : new NaviLatLng(p.getLatitude(), p.getLongitude());
    }

    /** Where a route to the place ends: the search data has no separate exit, so its point. */
    public NaviLatLng getExitNaviPoint() {
        return getNaviPoint();
    }
}
