/*
 * Exposes map searches (input tips, nearby places, geocoding by name and by point) and the local
 * favorite, history and home/company stores as RxJava streams that work on the io scheduler and
 * deliver on the Android main thread. Each callback-based search is bridged through an emitter. A
 * private worker builds the query, registers a listener, sets 5-second timeouts on the shared
 * ServiceSettings and starts an async request. The listener then emits one result and completes.
 * The geocoding streams first emit a querying item (code 1) and later emit the final item. Most
 * store calls turn errors into empty wrappers or zero counts through small onErrorReturn helpers.
 * Saving home or company posts an EventBus event and emits the other saved destination.
 */
package net.fennora.carman.navi.driver.model;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import net.fennora.carman.common.eventbus.EventCenter;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.dao.UserDestinationsDao;
import net.fennora.carman.navi.database.dao.UserFavoriteDao;
import net.fennora.carman.navi.database.dao.UserHistoryDao;
import net.fennora.carman.navi.database.model.Destination;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.FollowNewData;
import net.fennora.carman.navi.driver.bean.MapPoiData;
import net.fennora.carman.navi.driver.bean.PoiResultData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.speech.DestinationUpdateEntity;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.RxJavaNonNull;
import net.fennora.carman.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no state: every member is static, so streams from different callers don't share anything
 * here except the process-wide ServiceSettings timeouts.
 */
public class BaseSearchModel {


    /**
     * Emits exactly one PoiResultData and then completes, so BUFFER backpressure never has more
     * than one item to hold. Nothing is requested until subscription, and requestInputTips then
     * runs on an io thread.
     */
    static Flowable<PoiResultData> getInputTips(Context mContext, final SearchAddress searchAddress) {
        return Flowable.<PoiResultData>create(emitter -> requestInputTips(searchAddress, mContext, emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * maxDistance is the radius of the circle around the current location. Without a current
     * location the single item carries code 10091, which toastSearchResult turns into its
     * no-location message.
     */
    static Flowable<PoiResultData> getNearbyPois(Context mContext, final String keywords, final int maxDistance) {
        return Flowable.<PoiResultData>create(emitter -> searchNearbyPois(keywords, mContext, maxDistance, emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike getAddressByPoint, there is no onErrorReturn here, so an exception thrown while
     * starting the geocode reaches the subscriber's onError.
     */
    public static Observable<LocationInfo> getAddressByName(final Context mContext, final String address, final String cityCode) {
        L.d("BaseSearchModel", "getAddressByName() keywords: " + address + " city: " + cityCode);
        return Observable.create((ObservableOnSubscribe<LocationInfo>) emitter -> geocodeByName(mContext, address, cityCode, emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reverse geocode. The point is also stored as the result's coordinate on success. A lookup
     * that fails (the search service refuses it) ends in a 404 item, as a failed search does.
     */
    public static Observable<LocationInfo> getAddressByPoint(final Context mContext, final LatLng point) {
        // onErrorReturn sits after create, so a subscriber may already have received the code 1
        // querying item before the 404 replacement arrives.
        return Observable.create((ObservableOnSubscribe<LocationInfo>) locationInfoObservableEmitter -> reverseGeocode(mContext, point, locationInfoObservableEmitter))
                .onErrorReturn(throwable -> notFoundOnError(mContext))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Always emits the same destination object. If a favorite matches, its id, favorite flag and
     * stick flag are first copied onto it by mergeFavoriteInfo. On error the unmarked destination
     * is emitted instead.
     */
    public static Observable<RxJavaNonNull<SearchAddress>> getFavorite(final Context context, final SearchAddress destination) {
        // The DAO query runs on the io thread once the stream is subscribed, and its errors reach
        // onErrorReturn.
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().query(context, destination)))
                .map(rxJavaNonNull -> mergeFavoriteInfo(destination, rxJavaNonNull))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(throwable -> wrapFavoriteError(destination, throwable))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the raw store match without merging anything into searchAddress. An error yields an
     * empty wrapper, the same as no match, so subscribers can't tell the two apart.
     */
    public static Observable<RxJavaNonNull<SearchAddress>> getFavoriteByMirror(Context context, SearchAddress searchAddress) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().query(context, searchAddress)))
                .onErrorReturn(BaseSearchModel::emptyResultOnError )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * On error the wrapper is empty rather than holding an empty list, so subscribers must check
     * the wrapper before reading the list.
     */
    public static Observable<RxJavaNonNull<List<SearchAddress>>> getFavorites(final Context context) {
       return Observable.fromCallable(() -> new RxJavaNonNull<>(UserFavoriteDao.get().queryAll(context)))
               .onErrorReturn(BaseSearchModel::emptyListOnError)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Integer> addFavorite(final Context context, final LocationInfo locationInfo) {
        // The point is read before any stream exists, so a null locationInfo.point throws right
        // here on the caller's thread.
        final SearchAddress searchAddress = new SearchAddress();
        searchAddress.setName(locationInfo.address);
        // Coordinates are stored as decimal strings, for example 30.25 becomes "30.25".
        searchAddress.setPoint_latitude(java.lang.Double.toString(locationInfo.point.latitude));
        searchAddress.setPoint_longitude(java.lang.Double.toString(locationInfo.point.longitude));
        searchAddress.setAd_code(locationInfo.cityCode);
        searchAddress.setDistrict(SearchResultUtil.getDistrict(locationInfo));
        return addFavorite(context, searchAddress);
    }

    /**
     * Unlike the matching addFavorite, no ad_code is set here. The district is the plain
     * concatenation of province, city and district instead of SearchResultUtil.getDistrict.
     */
    public static Observable<Integer> removeFavorite(final Context context, final LocationInfo locationInfo) {
        final SearchAddress searchAddress = new SearchAddress();
        searchAddress.setName(locationInfo.address);
        searchAddress.setPoint_latitude(java.lang.Double.toString(locationInfo.point.latitude));
        searchAddress.setPoint_longitude(java.lang.Double.toString(locationInfo.point.longitude));
        searchAddress.setDistrict(locationInfo.province + locationInfo.city + locationInfo.district);
        return removeFavorite(context, searchAddress);
    }

    // destination type: 0 = home, 1 = company
    public static Observable<RxJavaNonNull<Destination>> setHomeDestination(Context context, LocationInfo locationInfo) {
       // Type 0 saves home. Both coordinates must be positive or updateDestination emits an empty
       // wrapper without saving anything.
       return saveDestination(context, 0 , locationInfo.point.latitude , locationInfo.point.longitude , locationInfo.address);
    }
    public static Observable<RxJavaNonNull<Destination>> setCompanyDestination(Context context, LocationInfo locationInfo) {
       return saveDestination(context, 1 , locationInfo.point.latitude , locationInfo.point.longitude , locationInfo.address);
    }

    /**
     * Shows nothing for 1000 and one toast for every other code. Unlisted codes show the generic
     * text with the code appended, so 3003 shows that text followed by " 3003".
     */
    public static void toastSearchResult(final Context ctx, final int resultCode, final String key) {

        switch (resultCode) {
            case 1000:
                break;

            case 1802:
            case 1804:
            case 1806:
                CToast.show(R.string.search_failure);
                break;

            case 10091: // no current location
                // key is formatted into the message, so the resource string is expected to contain
                // a format placeholder.
                CToast.show(String.format(ctx.getString(R.string.search_nearby_error_no_current_location), key));
                break;
            case 1102:
            case 1103:
                CToast.show(R.string.search_failure);
                break;
            default:
                CToast.show(ctx.getString(R.string.search_failure_withCode) + " " + resultCode);
                break;
        }
    }

    /**
     * Carries the poi id and the local _id along with name, coordinates and city code. Coordinates
     * and district are only set when present, so a null point or an empty district leaves those
     * fields at their SearchAddress defaults.
     */
    public static Observable<Integer> removeFavorite(Context context, MapPoiData data) {
        final SearchAddress searchAddress = new SearchAddress();
        searchAddress.setName(data.getName());
        LatLng latLng = data.getPoint();
        if (latLng != null) {
            searchAddress.setPoint_latitude(java.lang.Double.toString(latLng.latitude));
            searchAddress.setPoint_longitude(java.lang.Double.toString(latLng.longitude));
        }
        searchAddress.setAd_code(data.getCityCode());
        String district = data.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            searchAddress.setDistrict(district);
        }
        searchAddress.setPoi_id(data.getPoiId());
        searchAddress.set_id(data.get_id());
        return removeFavorite(context, searchAddress);
    }

    /**
     * Same copy as removeFavorite(MapPoiData) except that _id is not set, since the entry doesn't
     * exist yet.
     */
    public static Observable<Integer> addFavorite(Context context, MapPoiData data) {

        SearchAddress searchAddress = new SearchAddress();
        searchAddress.setName(data.getName());
        LatLng latLng = data.getPoint();
        if (latLng != null) {
            searchAddress.setPoint_latitude(java.lang.Double.toString(latLng.latitude));
            searchAddress.setPoint_longitude(java.lang.Double.toString(latLng.longitude));
        }
        searchAddress.setAd_code(data.getCityCode());
        searchAddress.setPoi_id(data.getPoiId());
        String district = data.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            searchAddress.setDistrict(district);
        }
        return addFavorite(context, searchAddress);
    }

    /**
     * The store's returned count is emitted as is. A thrown error also becomes 0, so 0 covers both
     * failure and nothing removed.
     */
    public static Observable<Integer> removeFavorite(Context context, SearchAddress searchAddress) {
        return Observable.fromCallable(() -> UserFavoriteDao.get().remove(context, searchAddress))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(BaseSearchModel::zeroOnRemoveError)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A thrown store error becomes 0, the same value zeroOnRemoveError and zeroOnUpdateError use.
     */
    public static Observable<Integer> addFavorite(Context context, SearchAddress searchAddress) {
        return Observable.fromCallable(() -> UserFavoriteDao.get().add(context, searchAddress))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(BaseSearchModel::zeroOnAddError)
                .observeOn(AndroidSchedulers.mainThread());    }

    /**
     * getEndPoint() is read twice and must not be null, or this throws on the caller's thread
     * before the stream is built.
     */
    public static Observable<Integer> addFavorite(Context context, FollowNewData followData) {
        final SearchAddress searchAddress = new SearchAddress();
        searchAddress.setName(followData.getAddressName());
        searchAddress.setPoint_latitude(java.lang.Double.toString(followData.getEndPoint().latitude));
        searchAddress.setPoint_longitude(java.lang.Double.toString(followData.getEndPoint().longitude));
        searchAddress.setAd_code(followData.getCityCode());
        String district = followData.getDistrict();
        if (!TextUtils.isEmpty(district)) {
            searchAddress.setDistrict(district);
        }
        return addFavorite(context, searchAddress);
    }

    /**
     * Runs synchronously on the calling thread, unlike the stream-based methods, so callers choose
     * the thread.
     */
    public static void deleteHistory(Context context, SearchAddress history) {
        UserHistoryDao.get().delete(context, history);
    }

    /**
     * Also synchronous. The whole list is handed to the store in one call.
     */
    public static void deleteHistory(Context context, List<SearchAddress> dataList) {
        UserHistoryDao.get().deleteList(context, dataList);
    }

    public static Observable<RxJavaNonNull<Destination>> setHomeDestination(Context context, SearchAddress address) {
        final LatLonPoint point = address.getPoint();
        // A null point leaves lat and lon at 0.0. updateDestination requires both to be above
        // zero, so nothing is saved and an empty wrapper is emitted.
        double lat = 0.0f;
        double lon = 0.0f;
        if (point != null) {
            lat = point.getLatitude();
            lon = point.getLongitude();
        }
        return saveDestination(context, 0,
                lat, lon, address.getName());
    }

    /**
     * Same as setHomeDestination(SearchAddress) but with type 1, so the event code becomes 1101
     * and the emitted item is the home destination.
     */
    public static Observable<RxJavaNonNull<Destination>> setCompanyDestination(Context context, SearchAddress address) {
        final LatLonPoint point = address.getPoint();
        double lat = 0.0f;
        double lon = 0.0f;
        if (point != null) {
            lat = point.getLatitude();
            lon = point.getLongitude();
        }
        return saveDestination(context, 1,
                lat, lon, address.getName());
    }

    /**
     * A thrown store error becomes 0, so subscribers see the same value as an update that changed
     * nothing.
     */
    public static Observable<Integer> updateFavorite(final Context context, final SearchAddress favorite) {
        return Observable.fromCallable(() -> UserFavoriteDao.get().update(context, favorite))
                .subscribeOn(Schedulers.io())
                .onErrorReturn(BaseSearchModel::zeroOnUpdateError)
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static void requestInputTips(final SearchAddress searchAddress, final Context mContext, FlowableEmitter emitter) throws Throwable {
        // The address's own city code wins. An empty one falls back to the city code kept in
        // SpUtil.
        String cityCode = searchAddress.getAd_code();
        if (TextUtils.isEmpty(cityCode)) {
            cityCode = SpUtil.getCityCode(mContext);
        }
        final InputtipsQuery inputQuery = new InputtipsQuery(searchAddress.getName(), cityCode);
        final LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        // Without a current location the query runs with the city only, and no location is
        // attached to bias the tips.
        if (locationInfo != null) {
            inputQuery.setLocation(new LatLonPoint(locationInfo.latitude, locationInfo.longitude));
        }
        final Inputtips inputTips = new Inputtips(mContext, inputQuery);
        inputTips.setInputtipsListener((tipList, rCode) -> emitInputTips(emitter, tipList, rCode));
        // These timeouts live on a process-wide singleton, so they also affect any other search,
        // and they must be set before the request starts.
        ServiceSettings.getInstance().setConnectionTimeOut(5000);
        ServiceSettings.getInstance().setSoTimeOut(5000);
        // Returns right away. The emitter only gets its item later, from emitInputTips inside the
        // listener.
        inputTips.requestInputtipsAsyn();
    }


    private static void searchNearbyPois(final String keywords, final Context mContext, final int maxDistance, FlowableEmitter emitter) throws Throwable {
        final PoiResultData poiResultData = new PoiResultData();
        final LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        // No current location means no search at all. Code 10091 is emitted and the stream
        // completes immediately.
        if (locationInfo == null) {
            poiResultData.setCode(10091);
            emitter.onNext(poiResultData);
            emitter.onComplete();
        } else {
            // Empty category and city strings leave the search limited only by the keywords and
            // the circular bound set below.
            final PoiSearch.Query query = new PoiSearch.Query(keywords, "", "");
            // Only one page of up to 10 results is requested (page index 0), and no later page is
            // ever fetched.
            int pageSize = 10;
            query.setPageSize(pageSize);
            int pageIndex = 0;
            query.setPageNum(pageIndex);
            final PoiSearch poiSearch = new PoiSearch(mContext, query);
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(locationInfo.latitude, locationInfo.longitude),
                    maxDistance));
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                    // The service code is always copied. Addresses are only set when the code is
                    // 1000 and the list is non-empty, otherwise the item keeps PoiResultData's
                    // default addresses.
                    poiResultData.setCode(rCode);
                    if (rCode == 1000) {
                        final ArrayList<PoiItem> poiArray = result.getPois();
                        if (poiArray != null && !poiArray.isEmpty()) {
                            // Every returned PoiItem is converted. Unlike the input tips there is
                            // no filtering step.
                            final ArrayList<SearchAddress> poiArrayList = SearchResultUtil.convertPoiList(poiArray);
                            poiResultData.setAddresses(poiArrayList);
                        }
                    }
                    emitter.onNext(poiResultData);
                    emitter.onComplete();
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int rCode) {

                }
            });
            //设置超时的时间
            ServiceSettings.getInstance().setConnectionTimeOut(5000);
            // Set before searchPOIAsyn so that this request uses the 5-second limits.
            ServiceSettings.getInstance().setSoTimeOut(5000);
            poiSearch.searchPOIAsyn();
        }
    }

    // status codes: 1 = querying, 0 = ok, 404 = no result
    private static void geocodeByName(Context mContext, String keywords, String cityCode, ObservableEmitter emitter) throws Throwable {
        // This same object is emitted twice, first with code 1 and later after being filled in. A
        // subscriber that keeps the first reference will see it change.
        final LocationInfo locationInfo = new LocationInfo(1);
        emitter.onNext(locationInfo);
        final GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int statusCode) {
                
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int statusCode) {
                // Any status other than 1000, a null result or an empty address list all end as
                // code 404 with no error description.
                if (statusCode == 1000) {
                    if (geocodeResult != null) {
                        final List<GeocodeAddress> geocodeAddressList = geocodeResult.getGeocodeAddressList();
                        if (geocodeAddressList != null && geocodeAddressList.size() > 0) {
                            //解析result获取坐标信息
                            final GeocodeAddress address = geocodeAddressList.get(0);
                            final LatLonPoint latLonPoint = address.getLatLonPoint();
                            if (latLonPoint != null) {
                                final String addr = address.getFormatAddress();
                                final String province = address.getProvince();
                                final String city = address.getCity();
                                final String district = address.getDistrict();
                                //截取掉省、市、区
                                locationInfo.address = addr.replace(province + city + district, "");
                                //处理容错问题
                                if(TextUtils.isEmpty(locationInfo.address)){
                                    // When the formatted address is exactly province plus city
                                    // plus district, stripping leaves "". That prefix then becomes
                                    // the address and the separate province, city and district
                                    // fields stay unset. For "ProvinceCityDistrictMain St 5" the
                                    // address becomes "Main St 5" and the three parts are stored.
                                    locationInfo.address = province + city + district;
                                }else {
                                    locationInfo.province = province;
                                    locationInfo.city = city;
                                    locationInfo.district = district;
                                }
                                // The point comes from the geocoder's match, not from the query.
                                locationInfo.setPoint(new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude()));
                                locationInfo.code = 0;
                            }
                        } else {
                            locationInfo.code = 404;
                        }
                    } else {
                        locationInfo.code = 404;
                    }
                } else {
                    locationInfo.code = 404;
                }
                emitter.onNext(locationInfo);
                emitter.onComplete();
            }
        });
        //设置超时的时间
        ServiceSettings.getInstance().setSoTimeOut(5000);
        // These are set after the listener is registered but still before the async request, which
        // is the order that matters.
        ServiceSettings.getInstance().setConnectionTimeOut(5000);
        // cityCode narrows the name lookup to that city.
        geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(keywords, cityCode));
    }

    private static void reverseGeocode(Context mContext, LatLng point, ObservableEmitter emitter) throws Throwable {
        // Starts at code 1 with the in-query text and is emitted once now. The same object is then
        // filled in and emitted again from the listener.
        final LocationInfo locationInfo = new LocationInfo();
        locationInfo.code = 1;
        locationInfo.errorDescription = mContext.getString(R.string.in_the_query);
        emitter.onNext(locationInfo);
        //设置超时的时间
        ServiceSettings.getInstance().setSoTimeOut(5000);
        ServiceSettings.getInstance().setConnectionTimeOut(5000);
        GeocodeSearch geocodeSearch = new GeocodeSearch(mContext);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int statusCode) {

                if (statusCode == 1000) {
                    if (regeocodeResult != null) {
                        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                        if (regeocodeAddress != null) {
                            final String addr = regeocodeAddress.getFormatAddress();
                            final String province = regeocodeAddress.getProvince();
                            final String city = regeocodeAddress.getCity();
                            final String district = regeocodeAddress.getDistrict();
                            final String cityCode = regeocodeAddress.getCityCode();
                            final String streetNum = regeocodeAddress.getStreetNumber().getNumber();
                            final String street = regeocodeAddress.getStreetNumber().getStreet();
                            final String buildName = regeocodeAddress.getBuilding();
                            // All eight fields must be empty for the not-supported 404. Any single
                            // non-empty field, even just a building name, counts as a result.
                            if (TextUtils.isEmpty(addr) && TextUtils.isEmpty(province) && TextUtils.isEmpty(city)
                                    && TextUtils.isEmpty(district) && TextUtils.isEmpty(cityCode)
                                    && TextUtils.isEmpty(streetNum) && TextUtils.isEmpty(street) && TextUtils.isEmpty(buildName)) {
                                locationInfo.code = 404;
                                locationInfo.errorDescription = mContext.getString(R.string.geo_query_not_support);
                            } else {
                                //截取掉省、市、区
                                locationInfo.address = addr.replace(province + city + district, "");
                                //处理容错问题
                                if(TextUtils.isEmpty(locationInfo.address)){
                                    // Same fallback as in geocodeByName. A formatted address made
                                    // only of province, city and district keeps that text and
                                    // leaves the separate parts unset.
                                    locationInfo.address = province + city + district;
                                }else{
                                    locationInfo.province = province;
                                    locationInfo.city = city;
                                    locationInfo.district = district;
                                }
                                locationInfo.cityCode = cityCode;
                                // Stores the point that was asked about, not a coordinate from the
                                // response.
                                locationInfo.setPoint(point);
                                locationInfo.street = street;
                                locationInfo.streetNum = streetNum;
                                locationInfo.poiName = buildName;
                                // Street, street number and building name are copied only on this
                                // success path. Failures leave them unset.
                                locationInfo.code = 0;
                            }
                        } else {
                            locationInfo.code = 404;
                            // A missing address, a null result and a non-1000 status all give 404
                            // with the same network message that notFoundOnError uses.
                            locationInfo.errorDescription = mContext.getString(R.string.xd_stander_network_avoid);
                        }
                    } else {
                        locationInfo.code = 404;
                        locationInfo.errorDescription = mContext.getString(R.string.xd_stander_network_avoid);
                    }
                } else {
                    locationInfo.code = 404;
                    locationInfo.errorDescription = mContext.getString(R.string.xd_stander_network_avoid);
                }

                emitter.onNext(locationInfo);
                emitter.onComplete();
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int statusCode) {

            }
        });
        // Asks about a 1.0 radius around the point and passes the SDK's own coordinate type string
        // instead of a GPS type.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 1.0f, "autonavi");
        // The method returns here. Completion happens in onRegeocodeSearched.
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Returns an empty wrapper rather than an empty list, which getFavorites subscribers have to
     * handle.
     */
    private static RxJavaNonNull emptyListOnError(Throwable throwable) throws Throwable {
        return new RxJavaNonNull<List<SearchAddress>>();
    }

    /**
     * Wraps whatever destination currently holds. If mergeFavoriteInfo already copied fields onto
     * it before the failure, those changes stay.
     */
    private static RxJavaNonNull wrapFavoriteError(SearchAddress destination, Throwable throwable) throws Throwable {
        return new RxJavaNonNull<SearchAddress>(destination);
    }

    /**
     * Mutates and returns the caller's own object. For example, a match with _id 7 and stick flag
     * set gives destination _id 7, favorite true and the same stick flag. No match leaves it
     * unchanged.
     */
    private static RxJavaNonNull<SearchAddress> mergeFavoriteInfo(SearchAddress destination, RxJavaNonNull rxJavaNonNull) throws Throwable {
        SearchAddress favorite = (SearchAddress) rxJavaNonNull.get();
        if (favorite != null) {
            destination.set_id(favorite.get_id());
            destination.setFavorite(true);
            destination.setIsStick(favorite.getIsStick());
        }
        return new RxJavaNonNull<SearchAddress>(destination);
    }

    /**
     * Work starts on subscription on the io scheduler. Any thrown store or event error becomes an
     * empty wrapper, the same item as a rejected point.
     */
    private static Observable<RxJavaNonNull<Destination>> saveDestination(final Context mContext, final int type, final double lat, final double lon, final String address) {
        return Observable.create((ObservableOnSubscribe<RxJavaNonNull<Destination>>) emitter -> updateDestination(lat, lon, mContext, type, address, emitter))
                .onErrorReturn(BaseSearchModel::emptyDestinationOnError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Code 404 comes from the constructor, and the network message matches reverseGeocode's own
     * failure items.
     */
    private static LocationInfo notFoundOnError(Context mContext) {
        LocationInfo locationInfo = new LocationInfo(404);
        locationInfo.errorDescription = mContext.getString(R.string.xd_stander_network_avoid);
        return locationInfo;
    }

    /**
     * An empty wrapper on error looks identical to a query that found no favorite.
     */
    private static RxJavaNonNull emptyResultOnError(Throwable throwable) throws Throwable {
        return new RxJavaNonNull<SearchAddress>();
    }

    /**
     * 0 here is indistinguishable from a store result of 0.
     */
    private static Integer zeroOnUpdateError(Throwable throwable) throws Throwable {
        return 0;
    }

    /**
     * Used by saveDestination, so subscribers see an empty wrapper for both a thrown error and a
     * rejected point.
     */
    private static RxJavaNonNull emptyDestinationOnError(Throwable throwable) throws Throwable {
        return new RxJavaNonNull<Destination>();
    }

    private static void updateDestination(double lat, double lon, Context mContext, int type, String address, ObservableEmitter emitter) throws Throwable {
        // Both values must be strictly positive. For example (30.2, 120.1) is saved, while (0, 0)
        // from a missing point or any negative latitude or longitude is rejected.
        if (lat > 0.0f && lon > 0.0f) {
            UserDestinationsDao.get().update(mContext, type, lat, lon, address);
            final EventCenter<DestinationUpdateEntity> destinationEvent
                    = new EventCenter<>(type == 0 ? 1100 : 1101,
                    new DestinationUpdateEntity(type, -1, address));
            // Posted from the io thread the stream runs on, not from the main thread.
            EventBus.getDefault().post(destinationEvent);
            // emits the other destination (company after home, home after company)
            emitter.onNext(new RxJavaNonNull<Destination>(UserDestinationsDao.get().queryItem(mContext, (type == 0) ? 1 : 0)));
        } else {
            // An empty wrapper signals that nothing was saved and no event was posted.
            emitter.onNext(new RxJavaNonNull<Destination>());
        }
        // Reached on both branches, so each subscription gets exactly one item and then
        // completion.
        emitter.onComplete();
    }

    private static void emitInputTips(FlowableEmitter emitter, List tipList, int rCode) {
        PoiResultData poiResultData = new PoiResultData();
        // The service code is copied first so that every emitted item carries it, including
        // failures and empty results.
        poiResultData.setCode(rCode);
        if (rCode == 1000) {
            //正确返回
            if (tipList != null && !tipList.isEmpty()) {
                SearchResultUtil.printTips((List<Tip>) tipList);
                ArrayList<SearchAddress> searchResultList = new ArrayList<>();
                for (Tip tip : (List<Tip>) tipList) {
                    // Only tips that SearchResultUtil.isPoi accepts are kept. For example, 5 tips
                    // with 3 accepted give a list of 3, and 0 accepted gives an empty but set
                    // list.
                    if (SearchResultUtil.isPoi(tip)) {
                        searchResultList.add(SearchResultUtil.convert(tip));
                    }
                }
                poiResultData.setAddresses(searchResultList);
                emitter.onNext(poiResultData);
                emitter.onComplete();
            } else {
                // A 1000 code with no tips emits the item without setting addresses.
                emitter.onNext(poiResultData);
                emitter.onComplete();
            }
        } else {
            // A non-1000 code emits only the code. The caller can pass it to toastSearchResult.
            emitter.onNext(poiResultData);
            emitter.onComplete();
        }
    }

    /**
     * Makes removeFavorite emit 0 instead of failing, so the subscriber's onError is never reached
     * for store errors.
     */
    private static Integer zeroOnRemoveError(Throwable throwable) throws Throwable {
        return 0;
    }

    /**
     * Makes addFavorite emit 0 instead of failing. This is the same value updateFavorite and
     * removeFavorite use on error.
     */
    private static Integer zeroOnAddError(Throwable throwable) throws Throwable {
        return 0;
    }
}
