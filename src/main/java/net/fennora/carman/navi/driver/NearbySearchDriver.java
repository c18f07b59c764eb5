/*
 * Extends PoiListDriver with a category bar. addSelfToMapView puts the list view in the map's
 * parent, fills the bar from the map_nearby_categories array and searches the first entry at once.
 * Each later category tap comes back through onCategoryClick.
 */
package net.fennora.carman.navi.driver;

import net.fennora.carman.common.field.Page;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.utils.L;

/**
 * The nearby page: places of a category around the current fix (the first category at once); a
 * row plans the route to it.
 */
public class NearbySearchDriver extends PoiListDriver {

    public NearbySearchDriver(NewMapView mapView) {
        super(mapView, R.string.map_nearby_title);
    }

    @Override
    public int type() {
        return 11;
    }

    @Override
    public Page page() {
        return Page.MAP_NEARBY;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.getMapViewParent().addView(view);
        String[] categories = mContext.getResources().getStringArray(R.array.map_nearby_categories);
        view.setCategories(categories);
        onCategoryClick(categories[0]);
    }

    @Override
    protected void onCategoryClick(String keyword) {
        // Disposing the previous search stops a slower earlier reply from overwriting the list of
        // the newly picked category.
        if (loading != null) loading.dispose();
        view.showLoading();
        loading = model.searchNearby(mContext, keyword).subscribe(result -> {
            // The code goes to toastSearchResult before the addresses are shown, so on a failed
            // code, such as 10091 with no current location, the list is still shown with whatever
            // addresses the result holds.
            BaseSearchModel.toastSearchResult(mContext, result.getCode(), keyword);
            view.show(result.getAddresses(), R.string.search_result_null);
        }, e -> L.e(TAG, e));
    }
}
