/*
 * Runs the common-destination screen of the map. When attached, it adds its view to the map's
 * parent, resets the order id and loads search history into the view. User and voice actions come
 * back through actionListener. Home and company taps fetch the stored destination, then either
 * plan a route when it has a location or hand off to a selection driver. All handoffs go through
 * the shared mDriverData, which carries orderId, the from flag and any selection data to the next
 * driver, and each is skipped when mDriverData is null.
 */
package net.fennora.carman.navi.driver;

import android.os.Bundle;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.bridge.VoiceBridge;
import net.fennora.carman.common.field.Motion;
import net.fennora.carman.common.field.NewMotion;
import net.fennora.carman.common.field.Page;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.Destination;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.ClickSelectDriverData;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.model.CommonDestinationDriverModel;
import net.fennora.carman.navi.driver.view.NeutralDestinationDriverView;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.MapUtil;
import net.fennora.carman.speech.SpeechFragment;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.KeyboardStatus;
import net.fennora.carman.utils.RxJavaNonNull;

/**
 * Owns one model and one view for its lifetime; the view is added to and removed from the map
 * parent as the driver is attached and removed.
 */
public class NeutralDestinationDriver extends BaseMapDriver {
    private CommonDestinationDriverModel commonModel;
    private NeutralDestinationDriverView destinationView;

    public NeutralDestinationDriver(NewMapView mapView) {
        super(mapView);
        commonModel = new CommonDestinationDriverModel(this);
        // The view is built once here and re-added on each attach, so it keeps its state between
        // attaches.
        destinationView = new NeutralDestinationDriverView(mContext);
        // Field initializers run before the rest of the constructor body, so actionListener is
        // already assigned when it is passed here.
        destinationView.setActionListener(actionListener);
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        // Bearing 0 turns the map back to north-up on every attach.
        mMapView.getMap().moveCamera(CameraUpdateFactory.changeBearing(0.0F));
        mMapView.getMapViewParent().addView(destinationView);
        // Order id -1 clears any home (0) or company (1) id left on the shared data by an earlier
        // driver.
        if (mDriverData != null) {
            mDriverData.setOrderId(-1);
        }
        // History is reloaded on every attach, so a deletion or a new search made elsewhere shows
        // up when the screen returns.
        loadHistory();
    }

    @Override
    public void onPxcConnectChanged() {
        super.onPxcConnectChanged();
        destinationView.onPxcConnectChanged();
    }

    @Override
    public void onRemove() {
        super.onRemove();
        destinationView.onRemove();
        // Undoes the addView in addSelfToMapView; without it, a re-attach would add the same view
        // to the parent a second time.
        mMapView.getMapViewParent().removeView(destinationView);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        destinationView.onThemeChanged(theme);
    }

    private void loadHistory() {
        // The subscription has only a success consumer, so the view is updated only when the model
        // emits.
        commonModel.getAllHistory(mContext).subscribe(this::showHistory);
    }

    /**
     * Declared to throw so it can serve as an RxJava consumer through a method reference; get()
     * unwraps the emitted list.
     */
    private void showHistory(RxJavaNonNull<List<SearchAddress>> result) throws Throwable {
        destinationView.onLoadHistory(result.get());
    }

    private void navigateTo(int orderId, NaviLatLng end, String addressName, boolean cloudOrAsr) {
        LocationInfo curInfo = LocationProviderProxy.get().getCurrentLocation();
        // With no current fix, the method shows a toast and stops, so neither the analytics event
        // nor route planning runs.
        if (curInfo == null) {
            CToast.show(R.string.current_location_has_failure);
            return;
        }
        // The motion event is sent only for a cloudOrAsr request with order id 0 or 1; any other
        // id skips straight to planning.
        if (cloudOrAsr) {
            if (orderId == 0) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_HOME_CLICK_NAVIGATION_START_HOME_F.toString());
            } else if (orderId == 1) {
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_HOME_CLICK_NAVIGATION_START_COMPANY_F.toString());
            }
        }
        planRoute(curInfo, end, cloudOrAsr, addressName, orderId);
    }

    private void planRoute(LocationInfo start, NaviLatLng end, boolean cloudOrAsr, String addressName, int orderId) {
        NaviLatLng point = start.naviPoint;
        float distance = MapUtil.calculateTowPointDistance(point, end);
        // At or under 200 the trip counts as nearby and no driver switch happens: a distance of
        // 150 gives the nearby message, 200 does too, and 201 goes on to route selection.
        if (distance <= 200) {
            // cloudOrAsr chooses spoken feedback; a plain tap gets a toast instead.
            if (cloudOrAsr) {
                VoiceBridge.getImpl().ttsDirection(R.string.destination_is_nearby);
            } else {
                CToast.show(R.string.destination_is_nearby);
            }
        } else {
            if (cloudOrAsr) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_change_plan);
            }
            RouteSelectDriverData routeSelectDriverData = new RouteSelectDriverData();
            routeSelectDriverData.setStart(point);
            routeSelectDriverData.setEnd(end);
            routeSelectDriverData.setAddress(addressName);
            // If mDriverData is null, nothing is handed over, even though the prompt above may
            // already have been spoken.
            if (mDriverData != null) {
                mDriverData.setOrderId(orderId);
                mDriverData.setFrom(1);
                mDriverData.setRouteSelectDriverData(routeSelectDriverData);
                // The route start, end and address travel to driver 5 inside mDriverData, together
                // with the order id that tells which saved place started the route.
                mMapView.replaceDriver(5, mDriverData);
            }
        }
    }

    /**
     * 选中的目的地
     *
     * @param orderId 0是家，1是公司
     */
    static void selectDestination(NeutralDestinationDriver rootDriver, int orderId, Destination destination, boolean cloudOrAsr) {
        // For cloudOrAsr the set-home or set-company prompt plays on every call, including long
        // clicks where a destination is already stored.
        if (cloudOrAsr) {
            if (orderId == 0) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_setting_home);
                rootDriver.onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_HOME_NO_SETTING_F.toString());
            } else if (orderId == 1) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_setting_company);
                rootDriver.onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_COMPANY_NO_SETTING_F.toString());
            }
        }
        if (rootDriver.mDriverData != null) {
            // Cleared first, so a destination without an address or point never carries an earlier
            // selection into the next driver.
            rootDriver.mDriverData.setClickSelectDriverData(null);
            rootDriver.mDriverData.setOrderId(orderId);
            rootDriver.mDriverData.setFrom(1);
            if (destination != null) {
                String addressName = destination.getDest_address();
                LatLng latLng = destination.getPoint();
                // Both fields are required; if either is null, driver 2 gets the order id with no
                // preselected place.
                if (addressName != null && latLng != null) {
                    ClickSelectDriverData clickSelectDriverData = new ClickSelectDriverData();
                    clickSelectDriverData.setAddress(addressName);
                    clickSelectDriverData.setPoint(latLng);
                    rootDriver.mDriverData.setClickSelectDriverData(clickSelectDriverData);
                }
            }
            rootDriver.mMapView.replaceDriver(2, rootDriver.mDriverData);
        }
    }

    @Override
    public Page page() {
        return Page.MAP_COMMON_DESTINATION;
    }

    /**
     * Each callback runs in the driver's context and shares its mDriverData, commonModel and
     * mMapView.
     */
    private NeutralDestinationDriverView.OnActionListener actionListener = new NeutralDestinationDriverView
            .OnActionListener() {
        @Override
        public void onPoiItemClick(SearchAddress searchAddress) {
            // Passes this driver's type() so the model knows which screen the POI request came
            // from.
            commonModel.displayPoi(mContext, searchAddress, type(), true);
        }

        @Override
        public void onBackClick() {
            performBack();
        }

        @Override
        public void onVoiceClick() {
            // These arguments go to the speech fragment, which ActivityBridge adds on top of the
            // map.
            Bundle bundle = new Bundle();
            bundle.putString("speechSource", "navi_simple");
            bundle.putBoolean("showSimpleUI", true);
            bundle.putInt("speechFrom", 1);
            ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
        }

        @Override
        public void onNearbyClick(boolean cloudOrAsr) {
            if (cloudOrAsr) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_NEARBY_F.toString());
            }
            if (mDriverData != null) {
                // Nearby and favorite are not home or company, so the order id is reset to -1
                // before the handoff.
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(1);
                mMapView.replaceDriver(11, mDriverData);
            }
        }

        @Override
        public void onFavoriteClick(boolean cloudOrAsr) {
            if (cloudOrAsr) {
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_COMMON_DESTINATION_CLICK_FAVORITE_F.toString());
            }
            if (mDriverData != null) {
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(1);
                mMapView.replaceDriver(8, mDriverData);
            }
        }

        private void navigateToHome(boolean cloudOrAsr, RxJavaNonNull<Destination> result) throws Throwable {
            Destination destination = result.get();
            // A stored entry with a location starts navigation; a null entry or one without a
            // location goes to selection, which accepts a null destination.
            if (destination != null && destination.getLocation() != null) {
                navigateTo(0, destination.getLocation(), destination.getDest_address(), cloudOrAsr);
            } else {
                selectDestination(NeutralDestinationDriver.this, 0, destination, cloudOrAsr);
            }
        }

        @Override
        public void onHomeClick(boolean cloudOrAsr) {
            // A tap navigates when home is set, while a long tap always goes to selection, even if
            // home is already stored.
            commonModel.getHome(mContext).subscribe(result -> navigateToHome(cloudOrAsr, result));
        }

        @Override
        public void onHomeLongClick(boolean cloudOrAsr) {
            commonModel.getHome(mContext).subscribe(result -> selectHome(cloudOrAsr, result));
        }

        private void selectHome(boolean cloudOrAsr, RxJavaNonNull<Destination> result) throws Throwable {
            selectDestination(NeutralDestinationDriver.this, 0, result.get(), cloudOrAsr);
        }

        private void navigateToCompany(boolean cloudOrAsr, RxJavaNonNull<Destination> result) throws Throwable {
            Destination destination = result.get();
            // Same rule as for home, using order id 1.
            if (destination != null && destination.getLocation() != null) {
                navigateTo(1, destination.getLocation(), destination.getDest_address(), cloudOrAsr);
            } else {
                selectDestination(NeutralDestinationDriver.this, 1, destination, cloudOrAsr);
            }
        }

        @Override
        public void onCompanyClick(boolean cloudOrAsr) {
            commonModel.getCompany(mContext).subscribe(result -> navigateToCompany(cloudOrAsr, result));
        }

        @Override
        public void onCompanyLongClick(boolean cloudOrAsr) {
            commonModel.getCompany(mContext).subscribe(result -> selectCompany(cloudOrAsr, result));
        }

        private void selectCompany(boolean cloudOrAsr, RxJavaNonNull<Destination> result) throws Throwable {
            selectDestination(NeutralDestinationDriver.this, 1, result.get(), cloudOrAsr);
        }

        @Override
        public void onKeywordItemClick(SearchAddress searchAddress) {
            // The keyboard is hidden before the search so the results are not covered.
            KeyboardStatus.hideKeyboard(mContext);
            commonModel.searchPoiByKeyWord(mContext, searchAddress, type(), true);
        }

        @Override
        public void onItemNavigationClick(SearchAddress searchAddress) {
            // Unlike the POI and keyword handlers, this one passes false as the last argument to
            // the model.
            commonModel.navigationPoi(mContext, searchAddress, type(), false);
        }

        @Override
        public void onHistoryDeleteClick(SearchAddress searchAddress) {
            BaseSearchModel.deleteHistory(mContext, searchAddress);
            // History is reloaded right after the delete so the list no longer shows the removed
            // entry.
            loadHistory();
        }
    };
}
