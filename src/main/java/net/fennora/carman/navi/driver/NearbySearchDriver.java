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
 * The nearby page: places of a category around the current fix (the first category at once); a
 * row plans the route to it.
 */
public class NearbySearchDriver extends BaseMapDriver {
    private final CommonDestinationDriverModel model = new CommonDestinationDriverModel(this);
    private final PoiListDriverView view;
    private Disposable search;

    public NearbySearchDriver(NewMapView mapView) {
        super(mapView);
        view = new PoiListDriverView(mContext);
        view.setTitle(R.string.map_nearby_title);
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
                search(category);
            }
        });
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
        search(categories[0]);
    }

    private void search(String keyword) {
        if (search != null) search.dispose();
        view.showLoading();
        search = model.searchNearby(mContext, keyword).subscribe(result -> {
            BaseSearchModel.toastSearchResult(mContext, result.getCode(), keyword);
            view.show(result.getAddresses(), R.string.search_result_null);
        }, e -> L.e(TAG, e));
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        if (search != null) search.dispose();
        mMapView.getMapViewParent().removeView(view);
    }
}
