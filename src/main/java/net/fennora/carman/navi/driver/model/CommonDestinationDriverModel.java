package net.fennora.carman.navi.driver.model;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;

import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.dao.UserDestinationsDao;
import net.fennora.carman.navi.database.dao.UserHistoryDao;
import net.fennora.carman.navi.database.model.Destination;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.BaseMapDriver;
import net.fennora.carman.navi.driver.bean.ClickSelectDriverData;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.PoiResultData;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.RxJavaNonNull;

import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The destination pages' data and hand-offs: history and home/company from the database, a
 * keyword's place, nearby places; showing a place (point picking) and the route to it go through
 * the driver's map. driverType is the type of the page that asks (its origin on the stack);
 * cloudOrAsr is true when the request came by voice.
 */
public class CommonDestinationDriverModel {
    private static final String TAG = "CommonDestinationModel";
    /** Radius of the nearby search in metres. */
    private static final int NEARBY_RADIUS = 5000;
    private final BaseMapDriver driver;

    public CommonDestinationDriverModel(BaseMapDriver driver) {
        this.driver = driver;
    }

    public Observable<RxJavaNonNull<List<SearchAddress>>> getAllHistory(Context context) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserHistoryDao.get().queryAll(context)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The saved home; an empty wrapper when there is none. */
    public Observable<RxJavaNonNull<Destination>> getHome(Context context) {
        return getDestination(context, 0);
    }

    public Observable<RxJavaNonNull<Destination>> getCompany(Context context) {
        return getDestination(context, 1);
    }

    private Observable<RxJavaNonNull<Destination>> getDestination(Context context, int type) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserDestinationsDao.get().queryItem(context, type)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** Nearby places of a keyword around the current fix (code 1000 with addresses, else the error code). */
    public Flowable<PoiResultData> searchNearby(Context context, String keyword) {
        return BaseSearchModel.getNearbyPois(context, keyword, NEARBY_RADIUS);
    }

    /**
     * Shows the place on the point-picking page, kept in the history. The search page (type 3)
     * hands it back to the page that opened it.
     */
    public void displayPoi(Context context, SearchAddress address, int driverType, boolean cloudOrAsr) {
        DriverData data = driver.getDriverData();
        L.d(TAG, "display " + address.getName() + " from " + driverType + (cloudOrAsr ? " by voice" : ""));
        if (data == null) return;
        UserHistoryDao.get().add(context, address);
        ClickSelectDriverData pick = new ClickSelectDriverData();
        pick.setAddress(address.getName());
        LatLonPoint point = address.getPoint();
        if (point != null) pick.setPoint(new LatLng(point.getLatitude(), point.getLongitude()));
        data.setClickSelectDriverData(pick);
        if (driverType == 3) {
            driver.getMapView().replaceDriver(data.popFrom(), data);
        } else {
            data.setFrom(driverType);
            driver.getMapView().replaceDriver(2, data);
        }
    }

    /** Searches the keyword (kept in the history) and shows its first place. */
    public void searchPoiByKeyWord(Context context, SearchAddress keyword, int driverType, boolean cloudOrAsr) {
        UserHistoryDao.get().add(context, keyword);
        BaseSearchModel.getInputTips(context, keyword).subscribe(result -> {
            List<SearchAddress> places = result.getAddresses();
            if (result.getCode() != 1000) {
                BaseSearchModel.toastSearchResult(context, result.getCode(), keyword.getName());
            } else if (places == null || places.isEmpty()) {
                CToast.show(R.string.search_result_null);
            } else {
                displayPoi(context, places.get(0), driverType, cloudOrAsr);
            }
        }, e -> L.e(TAG, e));
    }

    /** The route from the current fix to the place (kept in the history). */
    public void navigationPoi(Context context, SearchAddress address, int driverType, boolean cloudOrAsr) {
        LocationInfo here = LocationProviderProxy.get().getCurrentLocation();
        LatLonPoint end = address.getPoint();
        DriverData data = driver.getDriverData();
        if (here == null) {
            CToast.show(R.string.current_location_has_failure);
            return;
        }
        if (end == null || data == null) return;
        UserHistoryDao.get().add(context, address);
        RouteSelectDriverData route = new RouteSelectDriverData();
        route.setStart(here.naviPoint);
        route.setEnd(new NaviLatLng(end.getLatitude(), end.getLongitude()));
        route.setAddress(address.getName());
        data.setRouteSelectDriverData(route);
        data.setFrom(driverType);
        driver.getMapView().replaceDriver(5, data);
    }
}
