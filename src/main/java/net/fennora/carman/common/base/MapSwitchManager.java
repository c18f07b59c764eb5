package net.fennora.carman.common.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.LayerManagerImpl;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.navi.NewMapLayer;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.driver.BaseMapDriver;
import net.fennora.carman.navi.driver.bean.ClickSelectDriverData;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.utils.L;

import java.lang.ref.WeakReference;

/**
 * Opens pages of the phone's map from outside it: the route to a geo URI (a map layer on the
 * phone's layer stack, in EcActivity), point picking on the shown map. Main thread.
 */
public class MapSwitchManager {
    private static final String TAG = "MapSwitchManager";
    /** EcActivity's intent action: plan the route to the intent's geo URI. */
    public static final String ACTION_PLAN_ROUTE = "net.fennora.carman.action.PLAN_ROUTE";
    private static final MapSwitchManager INSTANCE = new MapSwitchManager();
    private WeakReference<NewMapView> mapView = new WeakReference<>(null);

    public static MapSwitchManager get() {
        return INSTANCE;
    }

    /** The map shown last (NewMapView, when it attaches). */
    public void setMapView(NewMapView view) {
        mapView = new WeakReference<>(view);
    }

    public void clearMapView(NewMapView view) {
        if (mapView.get() == view) mapView = new WeakReference<>(null);
    }

    /**
     * Point picking on the shown map for the order (8: the room's destination), starting at the
     * address and the location ("lat,lng") when given; back returns to the current page.
     */
    public void toMapClickSelect(int orderId, String roomId, String address, String location) {
        NewMapView view = mapView.get();
        BaseMapDriver driver = view == null ? null : view.getDriver();
        if (driver == null) return;
        DriverData data = driver.getDriverData() == null ? new DriverData() : driver.getDriverData();
        ClickSelectDriverData pick = new ClickSelectDriverData();
        pick.setRoomId(roomId);
        pick.setAddress(TextUtils.isEmpty(address) ? null : address);
        pick.setPoint(parsePoint(location));
        data.setClickSelectDriverData(pick);
        data.setOrderId(orderId);
        data.setFrom(driver.type());
        view.replaceDriver(2, data);
    }

    /**
     * The route from here to the point of a geo URI (geo://lat,lng?q=name or geo:lat,lng?q=name):
     * in the activity when it holds the phone's layers, else in EcActivity.
     */
    public void planRoute(Activity activity, Uri geo) {
        LayerManagerImpl layers = LayerManager.get().getPhoneImpl();
        if (layers != null && layers.getContainer().getContext() == activity) {
            showRoute(geo);
        } else {
            activity.startActivity(new Intent(activity, EcActivity.class).setAction(ACTION_PLAN_ROUTE).setData(geo));
        }
    }

    /** EcActivity's launch and new intents. */
    public void onIntent(Intent intent) {
        if (intent != null && ACTION_PLAN_ROUTE.equals(intent.getAction()) && intent.getData() != null) {
            showRoute(intent.getData());
        }
    }

    private void showRoute(Uri geo) {
        String ssp = geo.getSchemeSpecificPart();
        if (ssp.startsWith("//")) ssp = ssp.substring(2);
        int q = ssp.indexOf('?');
        LatLng end = parsePoint(q < 0 ? ssp : ssp.substring(0, q));
        String name = null;
        if (q >= 0) {
            for (String kv : ssp.substring(q + 1).split("&")) {
                if (kv.startsWith("q=")) name = kv.substring(2);
            }
        }
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        LayerManagerImpl layers = LayerManager.get().getPhoneImpl();
        L.d(TAG, "route to " + end + " " + name);
        if (end == null || layers == null) return;
        if (here == null) {
            CToast.show(R.string.current_location_has_failure);
            return;
        }
        RouteSelectDriverData route = new RouteSelectDriverData();
        route.setStart(here.naviPoint);
        route.setEnd(new NaviLatLng(end.latitude, end.longitude));
        route.setAddress(TextUtils.isEmpty(name) ? end.latitude + "," + end.longitude : name);
        DriverData data = new DriverData();
        data.setRouteSelectDriverData(route);
        NewMapLayer layer = new NewMapLayer();
        layers.add(layer, null);
        layer.getMapView().replaceDriver(5, data);
    }

    private static LatLng parsePoint(String latLng) {
        String[] parts = latLng == null ? new String[0] : latLng.split(",");
        try {
            return parts.length == 2 ? new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
