package net.fennora.carman.navi.driver.bean;

import com.amap.api.maps.model.LatLng;

/**
 * A POI shown on the map: name, point (may be null), city code, district, POI id and, for a
 * stored favourite, its row id (0 when it has none).
 */
public class MapPoiData {
    private final String name;
    private final LatLng point;
    private final String cityCode;
    private final String district;
    private final String poiId;
    private final int _id;

    public MapPoiData(String name, LatLng point, String cityCode, String district, String poiId, int _id) {
        this.name = name;
        this.point = point;
        this.cityCode = cityCode;
        this.district = district;
        this.poiId = poiId;
        this._id = _id;
    }

    public String getName() { return name; }
    public LatLng getPoint() { return point; }
    public String getCityCode() { return cityCode; }
    public String getDistrict() { return district; }
    public String getPoiId() { return poiId; }
    public int get_id() { return _id; }
}
