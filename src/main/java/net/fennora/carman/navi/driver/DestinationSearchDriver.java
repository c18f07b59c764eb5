/*
 * Wires the search view's actions to CommonDestinationDriverModel and the shared DriverData. A
 * keyword row runs a tips search and shows its first place, a place row either saves a favourite
 * or hands the place on, and a row's go button builds the route page. Because type() is 3,
 * displayPoi pops the origins stack and reopens the page that opened the search rather than
 * pushing this one. The view enters the map's parent in addSelfToMapView and leaves it, with its
 * theme listener, in onRemove, so the two calls pair up.
 */
package net.fennora.carman.navi.driver;

import net.fennora.carman.common.field.Page;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.carman.navi.driver.view.DestinationSearchDriverView;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.utils.L;

/**
 * The destination search page: typing shows tips; the picked place goes back to the page that
 * opened the search (point picking shows it for the order: home, company, a general pick), a
 * favourite order (7) saves it as a favourite, and a place's "go" button plans the route.
 */
public class DestinationSearchDriver extends BaseMapDriver {
    private final CommonDestinationDriverModel model = new CommonDestinationDriverModel(this);
    private final DestinationSearchDriverView view;

    public DestinationSearchDriver(NewMapView mapView) {
        super(mapView);
        view = new DestinationSearchDriverView(mContext);
        view.setActionListener(new DestinationSearchDriverView.OnActionListener() {
            @Override
            public void onBackClick() {
                performBack();
            }

            @Override
            public void onKeywordItemClick(SearchAddress item) {
                // The keyword goes into the history first. A result code other than 1000, or an
                // empty list, ends in a toast; otherwise the first tip goes through displayPoi.
                model.searchPoiByKeyWord(mContext, item, type(), false);
            }

            @Override
            public void onItemNavigationClick(SearchAddress item) {
                model.navigationPoi(mContext, item, type(), false);
            }

            @Override
            public void onPoiItemClick(SearchAddress address) {
                // Order 7 stores the place and closes the page instead of going to point picking.
                // With no DriverData the call falls through to displayPoi, which then returns
                // without changing pages.
                if (mDriverData != null && mDriverData.getOrderId() == 7) {
                    BaseSearchModel.addFavorite(mContext, address).subscribe(added -> {
                        CToast.show(R.string.map_favorite_added);
                        // Back runs only after the save succeeds; a failure is only logged and the
                        // page stays open.
                        performBack();
                    }, e -> L.e(TAG, e));
                } else {
                    model.displayPoi(mContext, address, type(), false);
                }
            }
        });
    }

    @Override
    public int type() {
        // displayPoi compares against this 3 to return to the opener instead of pushing an origin
        // and opening point picking.
        return 3;
    }

    @Override
    public Page page() {
        return Page.MAP_DESTINATION_SEARCH;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.getMapViewParent().addView(view);
        view.onAddToMap(data);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        view.onRemove();
        ThemeManager.get().removeMapThemeChangeListener(view);
        mMapView.getMapViewParent().removeView(view);
    }
}
