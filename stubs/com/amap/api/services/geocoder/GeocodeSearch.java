package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import amapsearch.LocalSearch;

/**
 * Stand-in for the AMap search SDK's geocoder (its search server cannot be reached here), over
 * the stand-in's data file. Forward: the places whose address or name holds the query, in the
 * query's city, exact names first. Reverse: the address of the nearest place within
 * {@link #PLACE_RADIUS} metres of the point; farther than that the address is all empty. Answers
 * reach the listener on the main looper.
 */
public final class GeocodeSearch {
    /** How far from a known place a point can still be placed, in metres. */
    static final int PLACE_RADIUS = 3000;
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) throws AMapException {
        LocalSearch.checkPrivacy();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        if (l == null) return;
        final String name = query.getLocationName() == null ? "" : query.getLocationName().trim();
        if (name.isEmpty()) {
            LocalSearch.<GeocodeResult>fail(LocalSearch.INVALID_PARAMETER, l::onGeocodeSearched);
            return;
        }
        LocalSearch.ask(pois -> {
            List<GeocodeAddress> exact = new ArrayList<>(), partial = new ArrayList<>();
            for (LocalSearch.Poi p : pois) {
                if (!p.hasPoint() || !p.inCity(query.getCity())) continue;
                boolean isExact = name.equals(p.name) || name.equals(p.formatAddress());
                if (isExact || p.name.contains(name) || p.formatAddress().contains(name)) {
                    (isExact ? exact : partial).add(new GeocodeAddress(p.formatAddress(), p.province, p.city,
                            p.district, new LatLonPoint(p.lat, p.lon)));
                }
            }
            exact.addAll(partial);
            return new GeocodeResult(exact);
        }, l::onGeocodeSearched);
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        final OnGeocodeSearchListener l = listener;
        if (l == null) return;
        final LatLonPoint point = query.getPoint();
        if (point == null) {
            LocalSearch.<RegeocodeResult>fail(LocalSearch.INVALID_PARAMETER, l::onRegeocodeSearched);
            return;
        }
        LocalSearch.ask(pois -> {
            LocalSearch.Poi nearest = null;
            double best = PLACE_RADIUS;
            for (LocalSearch.Poi p : pois) {
                double d = p.distanceTo(point.getLatitude(), point.getLongitude());
                if (d <= best) {
                    best = d;
                    nearest = p;
                }
            }
            if (nearest == null) {
                return new RegeocodeResult(new RegeocodeAddress("", "", "", "", "", new StreetNumber("", ""), ""));
            }
            LocalSearch.Poi p = nearest;
            return new RegeocodeResult(new RegeocodeAddress(p.formatAddress() + p.name, p.province, p.city, p.district,
                    p.cityCode, new StreetNumber(p.street, p.number), p.name));
        }, l::onRegeocodeSearched);
    }
}
