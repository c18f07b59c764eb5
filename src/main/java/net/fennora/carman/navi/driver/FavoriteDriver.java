package net.fennora.carman.navi.driver;

import net.fennora.carman.common.field.Page;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.carman.navi.driver.view.PoiListDriverView;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.L;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The favourites page: the saved favourites; a row plans the route to it.
 */
public class FavoriteDriver extends BaseMapDriver {
    private final CommonDestinationDriverModel model = new CommonDestinationDriverModel(this);
    private final PoiListDriverView view;
    private Disposable loading;

    public FavoriteDriver(NewMapView mapView) {
        super(mapView);
        view = new PoiListDriverView(mContext);
        view.setTitle(R.string.map_favorite_title);
        view.setActionListener(new PoiListDriverView.OnActionListener() {
            @Override
            public void onBackClick() {
                performBack();
            }

            @Override
            public void onItemClick(SearchAddress address) {
                model.navigationPoi(mContext, address, type(), false);
            }

            @Override
            public void onCategoryClick(String category) {
            }
        });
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
        loading = BaseSearchModel.getFavorites(mContext)
                .subscribe(r -> view.show(r.get(), R.string.map_favorite_null), e -> L.e(TAG, e));
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        if (loading != null) loading.dispose();
        mMapView.getMapViewParent().removeView(view);
    }
}
