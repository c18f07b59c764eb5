package net.fennora.carman.navi.driver.bean;

import com.amap.api.services.core.PoiItem;

/**
 * The answer of a POI lookup by id: the search service's code (1000 ok) and the POI (null when
 * none).
 */
public class PoiItemSearchResult {
    private final int code;
    private final PoiItem poiItem;

    public PoiItemSearchResult(int code, PoiItem poiItem) {
        this.code = code;
        this.poiItem = poiItem;
    }

    public int getCode() {
        return code;
    }

    public PoiItem getPoiItem() {
        return poiItem;
    }
}
