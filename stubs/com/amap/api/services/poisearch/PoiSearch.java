package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import amapsearch.LocalSearch;

/**
 * Stand-in for the AMap search SDK's POI search (its search server cannot be reached here): finds
 * the places of the stand-in's data file whose name or type holds the keyword (or the category),
 * in the query's city or, with a bound, within its radius nearest first, one page at a time.
 * The answer reaches the listener on the main looper.
 */
public class PoiSearch {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.ctgr = ctgr == null ? "" : ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Page index, 0 for the first page. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    /**
     * This stub takes only a centre and a radius; the SDK's bound can also be a rectangle or a
     * polygon.
     */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public PoiSearch(Context context, Query query) throws AMapException {
        LocalSearch.checkPrivacy();
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final OnPoiSearchListener l = listener;
        if (l == null) return;
        if (query.query.trim().isEmpty() && query.ctgr.trim().isEmpty()) {
            LocalSearch.<PoiResult>fail(LocalSearch.INVALID_PARAMETER, l::onPoiSearched);
            return;
        }
        final SearchBound b = bound;
        LocalSearch.ask(pois -> search(pois, b), l::onPoiSearched);
    }

    private PoiResult search(List<LocalSearch.Poi> pois, SearchBound b) {
        List<LocalSearch.Poi> found = new ArrayList<>();
        for (LocalSearch.Poi p : pois) {
            if (!p.hasPoint() || !holds(p, query.query) || !holds(p, query.ctgr)) continue;
            if (b != null ? p.distanceTo(b.center.getLatitude(), b.center.getLongitude()) <= b.radius : p.inCity(query.city)) {
                found.add(p);
            }
        }
        if (b != null) {
            found.sort(Comparator.comparingDouble(p -> p.distanceTo(b.center.getLatitude(), b.center.getLongitude())));
        }
        ArrayList<PoiItem> page = new ArrayList<>();
        int from = Math.max(0, query.pageNum) * query.pageSize;
        for (int i = from; i < found.size() && i < from + query.pageSize; i++) {
            LocalSearch.Poi p = found.get(i);
            PoiItem item = item(p);
            if (b != null) {
                item.setDistance((int) Math.round(p.distanceTo(b.center.getLatitude(), b.center.getLongitude())));
            }
            page.add(item);
        }
        return new PoiResult(page);
    }

    /** Looks a place up by its id: the place (null when no place has it) with 1000. */
    public void searchPOIIdAsyn(String id) {
        final OnPoiSearchListener l = listener;
        if (l == null) return;
        LocalSearch.ask(pois -> {
            for (LocalSearch.Poi p : pois) if (p.id.equals(id) && p.hasPoint()) return item(p);
            return null;
        }, l::onPoiItemSearched);
    }

    private static PoiItem item(LocalSearch.Poi p) {
        PoiItem item = new PoiItem(p.id, new LatLonPoint(p.lat, p.lon), p.name, p.street + p.number);
        item.setProvinceName(p.province);
        item.setCityName(p.city);
        item.setAdName(p.district);
        item.setCityCode(p.cityCode);
        item.setAdCode(p.adCode);
        return item;
    }

    /**
     * The word must appear as one whole substring of the name or the type. A keyword or category
     * that lists several words split by "|", which the SDK takes as alternatives, matches here
     * only a place that holds that exact text.
     */
    private static boolean holds(LocalSearch.Poi p, String word) {
        String w = word.trim();
        return w.isEmpty() || p.name.contains(w) || p.type.contains(w);
    }
}
