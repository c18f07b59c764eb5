/*
 * Base for the list pages. The constructor builds a PoiListDriverView with the given title and
 * routes its back, row and category taps. Subclasses add the view to the map's parent and start
 * their load, keeping the subscription in loading. onRemove disposes that load and removes the
 * view.
 */
package net.fennora.carman.navi.driver;

import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.carman.navi.driver.view.PoiListDriverView;
import net.fennora.carman.theme.Theme;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * A page that lists places (favourites, nearby); a row plans the route to it.
 */
abstract class PoiListDriver extends BaseMapDriver {
    protected final CommonDestinationDriverModel model = new CommonDestinationDriverModel(this);
    protected final PoiListDriverView view;
    /** The running load of the list, disposed when another starts or the page goes. */
    protected Disposable loading;

    PoiListDriver(NewMapView mapView, int titleRes) {
        super(mapView);
        view = new PoiListDriverView(mContext);
        view.setTitle(titleRes);
        view.setActionListener(new PoiListDriverView.OnActionListener() {
            @Override
            public void onBackClick() {
                performBack();
            }

            @Override
            public void onItemClick(SearchAddress address) {
                // navigationPoi pushes this page's type() onto the origins stack and replaces the
                // driver with type 5, the route page. Without a current fix it only shows a toast.
                model.navigationPoi(mContext, address, type(), false);
            }

            @Override
            public void onCategoryClick(String category) {
                PoiListDriver.this.onCategoryClick(category);
            }
        });
    }

    /**
     * Does nothing by default; only a page with a category bar overrides it.
     */
    protected void onCategoryClick(String category) {
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        // Stops a load still running, so its reply cannot reach a view that has been removed.
        if (loading != null) loading.dispose();
        mMapView.getMapViewParent().removeView(view);
    }
}
