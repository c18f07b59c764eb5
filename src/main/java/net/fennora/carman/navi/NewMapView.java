package net.fennora.carman.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.navi.driver.BaseMapDriver;
import net.fennora.carman.navi.driver.ClickSelectDriver;
import net.fennora.carman.navi.driver.DestinationSearchDriver;
import net.fennora.carman.navi.driver.FavoriteDriver;
import net.fennora.carman.navi.driver.FollowMapDriver;
import net.fennora.carman.navi.driver.NearbySearchDriver;
import net.fennora.carman.navi.driver.NeutralDestinationDriver;
import net.fennora.carman.navi.driver.RouteSelectDriver;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.helper.ImHelper;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.presenter.FollowOverlayManager;
import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.utils.L;

/**
 * The phone's map page: the map with one driver at a time over it. Each replaceDriver builds a new
 * driver (drivers register their listeners when built and drop them in onRemove). Its context must
 * be a BaseActivity. It starts on the follow map (the car followed, the talkie rooms).
 */
public class NewMapView extends FrameLayout implements OnThemeChangedListener {
    private static final String TAG = "NewMapView";
    /** The driver the map starts on. */
    public static final int DEFAULT_DRIVER = 9;
    private final MapView mapView;
    private final ImHelper imHelper;
    private final FollowOverlayManager followOverlay;
    private BaseMapDriver driver;

    public NewMapView(Context context) {
        this(context, null);
    }

    public NewMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapView = new MapView(context);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        if (here != null) getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(here.point, 15));
        imHelper = new ImHelper(this);
        followOverlay = new FollowOverlayManager(getMap());
        replaceDriver(DEFAULT_DRIVER, new DriverData());
    }

    public AMap getMap() {
        return mapView.getMap();
    }

    /** Where the drivers' full pages go: over the map. */
    public ViewGroup getMapViewParent() {
        return this;
    }

    public BaseMapDriver getDriver() {
        return driver;
    }

    /**
     * Removes the current driver and shows a new one of the type with the data. A type without a
     * driver (-1: an empty origin stack) leaves the map through the activity's back.
     */
    public void replaceDriver(int type, DriverData data) {
        BaseMapDriver next = create(type);
        if (next == null) {
            L.d(TAG, "no driver " + type + ": back");
            ((android.app.Activity) getContext()).onBackPressed();
            return;
        }
        L.d(TAG, "driver " + (driver == null ? -1 : driver.type()) + " -> " + type);
        if (driver != null) driver.onRemove();
        driver = next;
        next.addSelfToMapView(data);
        next.onThemeChanged(ThemeManager.get().getMapTheme());
    }

    private BaseMapDriver create(int type) {
        switch (type) {
            case 1: return new NeutralDestinationDriver(this);
            case 2: return new ClickSelectDriver(this);
            case 9: return new FollowMapDriver(this);
            case 3: return new DestinationSearchDriver(this);
            case 5: return new RouteSelectDriver(this);
            case 8: return new FavoriteDriver(this);
            case 11: return new NearbySearchDriver(this);
            default: return null;
        }
    }

    /**
     * Back on the map: the driver's own first, else back to the driver it was opened from; false
     * when there is no origin left (the host then goes back).
     */
    public boolean onBackPressed() {
        if (driver == null) return false;
        if (driver.onBackPressed()) return true;
        DriverData data = driver.getDriverData();
        int from = data == null ? -1 : data.popFrom();
        if (create(from) == null) return false;
        replaceDriver(from, data);
        return true;
    }

    public void setTrafficEnabled(boolean enabled) {
        getMap().setTrafficEnabled(enabled);
        if (driver != null) driver.onTrafficEnabled(enabled);
    }

    public void zoomIn() {
        getMap().moveCamera(CameraUpdateFactory.zoomIn());
    }

    public void zoomOut() {
        getMap().moveCamera(CameraUpdateFactory.zoomOut());
    }

    public void moveToPoint(LatLng point) {
        getMap().moveCamera(CameraUpdateFactory.newLatLng(point));
    }

    public void moveToPoint(LatLng point, float zoom) {
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(point, zoom));
    }

    /** The talkie rooms of this map. */
    public ImHelper getImHelper() {
        return imHelper;
    }

    /** The car on the map and the camera following it. */
    public FollowOverlayManager getFollowOverLay() {
        return followOverlay;
    }

    public boolean isMapNightMode() {
        return ThemeManager.get().getMapTheme().isNight();
    }

    /** The camera to the current fix, when there is one. */
    public void moveCurrentLocation() {
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        if (here != null) moveToPoint(here.point);
    }

    public MapViewHelper getMapViewHelper() {
        return new MapViewHelper(getContext());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (driver != null) driver.onThemeChanged(theme);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ThemeManager.get().addMapThemeChangeListener(this);
        MapSwitchManager.get().setMapView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ThemeManager.get().removeMapThemeChangeListener(this);
        MapSwitchManager.get().clearMapView(this);
        super.onDetachedFromWindow();
    }

    /** The host goes: the driver is removed. */
    public void onDestroy() {
        if (driver != null) driver.onRemove();
        driver = null;
        imHelper.release();
    }
}
