/*
 * Reuses PoiListDriver's list view and row handling and adds only the favourites load. On being
 * added, the view goes into the map's parent, shows loading and fills from
 * BaseSearchModel.getFavorites. The subscription is kept in loading, so the base class's onRemove
 * disposes it.
 */
package net.fennora.carman.navi.driver;

import net.fennora.carman.common.field.Page;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.utils.L;

/**
 * The favourites page: the saved favourites; a row plans the route to it.
 */
public class FavoriteDriver extends PoiListDriver {

    public FavoriteDriver(NewMapView mapView) {
        super(mapView, R.string.map_favorite_title);
    }

    @Override
    public int type() {
        return 8;
    }

    @Override
    public Page page() {
        return Page.MAP_FAVORITE;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.getMapViewParent().addView(view);
        view.showLoading();
        // On error only a log is written, so the view keeps the state that showLoading left.
        loading = BaseSearchModel.getFavorites(mContext)
                .subscribe(r -> view.show(r.get(), R.string.map_favorite_null), e -> L.e(TAG, e));
    }
}
