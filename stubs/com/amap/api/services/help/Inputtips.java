package com.amap.api.services.help;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import amapsearch.LocalSearch;

/**
 * Stand-in for the AMap search SDK's input tips (its search server cannot be reached here): up to
 * {@link #MAX_TIPS} entries of the stand-in's data file whose name holds the keyword, those in the
 * query's city first, then nearest the query's location. The answer reaches the listener on the
 * main looper.
 */
public final class Inputtips {
    static final int MAX_TIPS = 10;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final InputtipsListener l = listener;
        if (l == null) return;
        final String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim();
        if (keyword.isEmpty()) {
            LocalSearch.<List<Tip>>fail(LocalSearch.INVALID_PARAMETER, l::onGetInputtips);
            return;
        }
        final LatLonPoint at = query.getLocation();
        LocalSearch.ask(pois -> {
            List<LocalSearch.Poi> found = new ArrayList<>();
            for (LocalSearch.Poi p : pois) {
                if (p.name.contains(keyword)) found.add(p);
            }
            Comparator<LocalSearch.Poi> order = Comparator.comparing(p -> !p.inCity(query.getCity()));
            if (at != null) {
                order = order.thenComparingDouble(p -> p.distanceTo(at.getLatitude(), at.getLongitude()));
            }
            found.sort(order);
            List<Tip> tips = new ArrayList<>();
            for (LocalSearch.Poi p : found.subList(0, Math.min(MAX_TIPS, found.size()))) {
                tips.add(new Tip(p.id, p.name, p.region(), p.adCode, p.street + p.number,
                        p.hasPoint() ? new LatLonPoint(p.lat, p.lon) : null));
            }
            return tips;
        }, l::onGetInputtips);
    }
}
