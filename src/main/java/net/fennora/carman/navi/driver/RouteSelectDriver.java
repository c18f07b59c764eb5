/*
 * Reads the RouteSelectDriverData that navigationPoi placed in DriverData, marks both ends and
 * moves the map to the end. The view's button toggles navigation through the EcManager singleton.
 * Unlike the list pages, the view goes into the map view itself, not its parent. The markers are
 * created only when both points exist; otherwise both marker fields stay null when onRemove hands
 * them to MapUtil.onDestroyMarker.
 */
package net.fennora.carman.navi.driver;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.carman.common.field.Page;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.driver.view.RouteSelectDriverView;
import net.fennora.carman.navi.utils.MapUtil;
import net.fennora.carman.theme.Theme;

/**
 * The route page: the start and the destination marked on the map, the destination's name and the
 * route's length; the button starts navigation on this route (EcManager) or stops the one running.
 */
public class RouteSelectDriver extends BaseMapDriver {
    private final RouteSelectDriverView view;
    private RouteSelectDriverData route;
    private Marker startMarker, endMarker;

    public RouteSelectDriver(NewMapView mapView) {
        super(mapView);
        view = new RouteSelectDriverView(mContext);
        view.setActionListener(new RouteSelectDriverView.OnActionListener() {
            @Override
            public void onBackClick() {
                performBack();
            }

            @Override
            public void onNavigationClick() {
                EcManager manager = EcManager.getManager();
                // A running navigation is stopped whatever route this page shows; otherwise one
                // starts only if a route came in.
                if (manager.isOnNavigation()) {
                    manager.stopNavigation();
                } else if (route != null) {
                    manager.startNavigation(route);
                }
                // The button state is read back from the manager after the call rather than
                // assumed, so it shows what the manager actually reports.
                view.setNavigating(manager.isOnNavigation());
            }
        });
    }

    @Override
    public int type() {
        return 5;
    }

    @Override
    public Page page() {
        return Page.MAP_ROUTE_SELECT;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        mMapView.addView(view);
        route = data == null ? null : data.getRouteSelectDriverData();
        // Set before the early return, so the button matches a navigation already running even
        // when no route can be drawn.
        view.setNavigating(EcManager.getManager().isOnNavigation());
        // Without both ends there is nothing to show or mark, so the name, distance and markers
        // stay unset.
        if (route == null || route.getStart() == null || route.getEnd() == null) return;
        view.show(route.getAddress(), MapUtil.calculateTowPointDistance(route.getStart(), route.getEnd()));
        startMarker = mMapView.getMap().addMarker(new MarkerOptions().position(latLng(route.getStart())));
        endMarker = mMapView.getMap().addMarker(new MarkerOptions().position(latLng(route.getEnd())));
        mMapView.moveToPoint(latLng(route.getEnd()));
    }

    /**
     * Converts the navigation SDK's point to the map SDK's LatLng that markers and moveToPoint
     * take.
     */
    private static LatLng latLng(NaviLatLng p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        view.onThemeChanged(theme);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        MapUtil.onDestroyMarker(startMarker);
        MapUtil.onDestroyMarker(endMarker);
        mMapView.removeView(view);
    }
}
