package net.fennora.carman.navi.layer.model;

import android.content.Context;

import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.PoiItemSearchResult;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.RxJavaNonNull;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;

/**
 * Lookups of the map pages: a POI by its id through the search service. One answer, on the main
 * thread; a search that cannot start answers code 1802.
 */
public class MirrorBaseModel {
    private static final String TAG = "MirrorBaseModel";

    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiItemById(Context context, SearchAddress address) {
        return byId(context, address.getPoi_id());
    }

    public static Flowable<RxJavaNonNull<PoiItemSearchResult>> searchPoiItemById(Context context, Poi poi) {
        return byId(context, poi.getPoiId());
    }

    private static Flowable<RxJavaNonNull<PoiItemSearchResult>> byId(Context context, String id) {
        return Flowable.<RxJavaNonNull<PoiItemSearchResult>>create(e -> search(context, id, e), BackpressureStrategy.BUFFER);
    }

    private static void search(Context context, String id, FlowableEmitter<RxJavaNonNull<PoiItemSearchResult>> e) {
        try {
            PoiSearch search = new PoiSearch(context, null);
            search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                }

                @Override
                public void onPoiItemSearched(PoiItem item, int rCode) {
                    e.onNext(new RxJavaNonNull<>(new PoiItemSearchResult(rCode, item)));
                    e.onComplete();
                }
            });
            search.searchPOIIdAsyn(id);
        } catch (AMapException ex) {
            L.e(TAG, ex);
            e.onNext(new RxJavaNonNull<>(new PoiItemSearchResult(1802, null)));
            e.onComplete();
        }
    }
}
