package net.fennora.carman.navi.utils;

import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;

import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns search answers (tips, POIs, located addresses) into SearchAddress rows.
 */
public class SearchResultUtil {
    private static final String TAG = "SearchResultUtil";

    /** The region of a located address: province, city and district run together. */
    public static String getDistrict(LocationInfo info) {
        return nonNull(info.province) + nonNull(info.city) + nonNull(info.district);
    }

    /** A tip that is a place: it has a POI id and a point. */
    public static boolean isPoi(Tip tip) {
        return !TextUtils.isEmpty(tip.getPoiID()) && tip.getPoint() != null;
    }

    /** A tip as a place (type 2) when it has a point, else as a keyword-like tip (type 1). */
    public static SearchAddress convert(Tip tip) {
        SearchAddress a = new SearchAddress();
        a.setName(tip.getName());
        a.setPoi_id(tip.getPoiID());
        a.setAd_code(tip.getAdcode());
        a.setDistrict(tip.getDistrict());
        LatLonPoint point = tip.getPoint();
        if (point != null) {
            setPoint(a, point.getLatitude(), point.getLongitude());
            a.setType(2);
        } else {
            a.setType(1);
        }
        return a;
    }

    public static List<SearchAddress> convertTipList(List<Tip> tips) {
        List<SearchAddress> list = new ArrayList<>();
        for (Tip tip : tips) {
            list.add(convert(tip));
        }
        return list;
    }

    /** A POI as a place (type 2). */
    public static SearchAddress convert(PoiItem poi) {
        SearchAddress a = new SearchAddress();
        a.setName(poi.getTitle());
        a.setPoi_id(poi.getPoiId());
        a.setAd_code(poi.getAdCode());
        a.setDistrict(nonNull(poi.getProvinceName()) + nonNull(poi.getCityName()) + nonNull(poi.getAdName()));
        LatLonPoint point = poi.getLatLonPoint();
        if (point != null) {
            setPoint(a, point.getLatitude(), point.getLongitude());
        }
        a.setType(2);
        return a;
    }

    public static ArrayList<SearchAddress> convertPoiList(List<PoiItem> pois) {
        ArrayList<SearchAddress> list = new ArrayList<>();
        for (PoiItem poi : pois) {
            list.add(convert(poi));
        }
        return list;
    }

    /** A located address as a place, keyed as the favourites store it (not a favourite yet). */
    public static SearchAddress convert(LocationInfo info) {
        SearchAddress a = new SearchAddress();
        a.setName(info.address);
        if (info.point != null) {
            setPoint(a, info.point.latitude, info.point.longitude);
        }
        a.setAd_code(info.cityCode);
        a.setDistrict(getDistrict(info));
        a.setType(2);
        return a;
    }

    public static void printTips(List<Tip> tips) {
        for (Tip tip : tips) {
            L.d(TAG, "tip: " + tip.getName() + " | " + tip.getDistrict() + " | " + tip.getPoiID() + " | " + tip.getPoint());
        }
    }

    private static void setPoint(SearchAddress a, double lat, double lon) {
        a.setPoint_latitude(Double.toString(lat));
        a.setPoint_longitude(Double.toString(lon));
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
