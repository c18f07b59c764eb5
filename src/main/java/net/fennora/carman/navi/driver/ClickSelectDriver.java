/*
 * Lets the user pick a place on the map and act on it. Each time a drag ends, a POI is tapped or
 * the user asks for their current location, the code reverse-geocodes the map centre or the tapped
 * point and shows the address in ClickSelectDriverView. The result is stored in selectedLocation,
 * which the favorite and action handlers then read. The orderId of mDriverData decides what the
 * action button does: save home, save company, set a room end location, or plan a route. The touch
 * and camera listeners share the drag and animation fields, which together raise and drop the pin.
 * addSelfToMapView attaches the listeners, a posted restoreSelection sets the starting point, and
 * onRemove detaches everything.
 */
package net.fennora.carman.navi.driver;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.NaviLatLng;

import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.common.dialog.VirtualDialogFactory;
import net.fennora.carman.common.eventbus.EventCenter;
import net.fennora.carman.common.field.Motion;
import net.fennora.carman.common.field.NewMotion;
import net.fennora.carman.common.field.Page;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.common.utils.CarmanDialogUtil;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.Destination;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.ClickSelectDriverData;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.view.ClickSelectDriverView;
import net.fennora.carman.navi.helper.ImHelper;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.speech.DestinationUpdateEntity;
import net.fennora.carman.speech.SpeechFragment;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.RxJavaNonNull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

/**
 * A map driver whose listeners are built once as fields and attached to or detached from the
 * shared AMap as the driver is added or removed.
 */
public class ClickSelectDriver extends BaseMapDriver{
    /**
     * Built once in the constructor and reused. addSelfToMapView adds it to the map view and
     * onRemove takes it off again.
     */
    ClickSelectDriverView view;
    /**
     * The camera position after the last finished move, or the baseline set in restoreSelection.
     * ACTION_UP compares against it to tell a plain tap from a pan.
     */
    private CameraPosition cameraPosition;
    /**
     * True while the pin is raised by upAnimation. It stops the up or down animation from being
     * started twice in a row.
     */
    private boolean animating;
    private TranslateAnimation upAnimation;
    private TranslateAnimation downAnimation;
    /**
     * Screen coordinates of the last ACTION_DOWN, used as the origin for the drag distances.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Absolute distance from the down point on each axis, updated on every ACTION_MOVE. It is
     * reset to 0 after a lookup starts, so later camera moves with no new drag do not trigger
     * another lookup.
     */
    private float dragX;
    private float dragY;
    /**
     * Starts as an empty, non-null LocationInfo and is replaced by each successful lookup. The
     * action and favorite handlers read whatever it holds at click time.
     */
    private LocationInfo selectedLocation = new LocationInfo();

    /**
     * The view must exist before registerListeners, because that method sets the action listener
     * on it.
     */
    public ClickSelectDriver(NewMapView mapView) {
        super(mapView);
        createView();
        registerListeners();
    }

    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);
        // The view is attached before onAddToMap so it receives the driver data while it is
        // already on the map view.
        mMapView.addView(view);
        view.onAddToMap(data);
        // Posting defers restoreSelection to a later pass of the UI thread, after the pending
        // layout. The width and height it halves to find the centre are then measured rather than
        // 0.
        mMapView.post(() -> restoreSelection(data));
        // The touch, camera and POI listeners are set here and cleared in onRemove, so only the
        // driver on the map receives map events.
        mMapView.getMap().setOnMapTouchListener(mapTouchListener);
        mMapView.getMap().setOnCameraChangeListener(cameraChangeListener);
        mMapView.getMap().setOnPOIClickListener(poiClickListener);
        // Moves the pin up 30 pixels in 100 ms. setFillAfter keeps it raised until downAnimation
        // moves it from -30 back to 0.
        upAnimation = new TranslateAnimation(0, 0, 0f, -30);
        upAnimation.setDuration(100);
        upAnimation.setFillAfter(true);
        downAnimation = new TranslateAnimation(0, 0, -30, 0f);
        downAnimation.setDuration(100);
        downAnimation.setFillAfter(true);
    }

    private void createView() {
        this.view = new ClickSelectDriverView(mContext);
    }

    /**
     * isRegistered guards register, because EventBus rejects a second registration of the same
     * subscriber.
     */
    private void registerListeners() {
        view.setActionListener(actionListener);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        checkPermission();
    }

    /**
     * Acts only on event codes 1100 or 1101 that carry a DestinationUpdateEntity whose from is 1.
     * In that case it closes every speech fragment and then backs out of this page, in that order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter eventCenter) {
        if ((eventCenter.getEventCode() == 1100
                || eventCenter.getEventCode() == 1101)
                && eventCenter.getData() instanceof DestinationUpdateEntity) {
            DestinationUpdateEntity des = (DestinationUpdateEntity) eventCenter.getData();
            if (des.getFrom() == 1) {
                ActivityBridge.getImpl().popAllSpeechFragment();
                ((BaseActivity) mContext).onBackPressed();
            }
        }
    }

    @Override
    public int type() {
        return 2;
    }

    /**
     * Callbacks for the view's buttons. The speech zoom hooks at the end of the class reuse the
     * zoom entries, so voice and touch zoom follow the same path.
     */
    private ClickSelectDriverView.OnActionListener actionListener = new ClickSelectDriverView.OnActionListener() {

        @Override
        public void onVoiceClick() {
            if (mDriverData != null) {
                if (mDriverData.getOrderId() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("speechSource", "home_address");
                    bundle.putBoolean("showSimpleUI", true);
                    bundle.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
                } else if (mDriverData.getOrderId() == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("speechSource", "company_address");
                    bundle.putBoolean("showSimpleUI", true);
                    bundle.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
                }  else {
                    Bundle bundle = new Bundle();
                    bundle.putString("speechSource", "navi_simple");
                    bundle.putBoolean("showSimpleUI", true);
                    bundle.putInt("speechFrom", 1);
                    ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
                }
            }
        }

        @Override
        public void onBackClick() {
            ((BaseActivity) mContext).onBackPressed();
        }

        @Override
        public void onFavoriteClick(String addressText, String favoriteLabel) {
            if (!TextUtils.isEmpty(addressText) && !"获取位置失败".equals(addressText)
                    && !"地址查询失败".equals(addressText) && !"正在查询中".equals(addressText)) {
                // The label the view currently shows decides the direction. If it reads
                // enter_favorite, the place is added and the label switches to cancel_favorite;
                // otherwise the place is removed and the label switches back.
                if (favoriteLabel.equals(mContext.getString(R.string.enter_favorite))) {
                    if (selectedLocation != null) {
                        // onErrorReturn maps a failure to 0 so the stream always completes with a
                        // value. The subscriber does not read the Integer.
                        BaseSearchModel.addFavorite(mContext, selectedLocation).onErrorReturn(new Function<Throwable, Integer>() {
                            @Override
                            public Integer apply(Throwable throwable) throws Throwable {
                                return 0;
                            }
                        }).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Throwable {
                                view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
                            }
                        });
                    }
                } else {
                    if (selectedLocation != null) {
                        BaseSearchModel.removeFavorite(mContext, selectedLocation).onErrorReturn(new Function<Throwable, Integer>() {
                            @Override
                            public Integer apply(Throwable throwable) throws Throwable {
                                return 0;
                            }
                        }).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Throwable {
                                view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
                            }
                        });
                    }
                }
            } else {
                CToast.show("请重试");
            }
        }

        @Override
        public void onLocationClick() {
            locateCurrent();
        }

        @Override
        public void onTrafficClick(boolean isTraffic) {
            if (isTraffic) {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
            } else {
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
            }
            mMapView.setTrafficEnabled(isTraffic);
        }

        @Override
        public void onZoomOutClick() {
            mMapView.zoomOut();
        }

        @Override
        public void onZoomInClick() {
            mMapView.zoomIn();
        }

        @Override
        public void onTopInputClick() {
            if (mDriverData != null) {
                mDriverData.setFrom(2);
                mMapView.replaceDriver(3, mDriverData);
            }
        }

        @Override
        public void onActionClick(String addressText) {
            String avoidStr = mContext.getString(R.string.xd_stander_network_avoid);
            if (!TextUtils.isEmpty(addressText) && !"获取位置失败".equals(addressText)
                    && !"地址查询失败".equals(addressText) && !TextUtils.equals(avoidStr, addressText)
                    && !"正在查询中".equals(addressText)) {
                // When mDriverData is null, orderId stays -1 and the route branch below is taken.
                int orderId = -1;
                if (mDriverData != null) {
                    orderId = mDriverData.getOrderId();
                }
                if (orderId != -1) {
                    switch (orderId) {
                        case 0:
                            if (selectedLocation != null) {
                                // The result holds the other destination (company after home).
                                // When that one is not set, the dialog offers to set it;
                                // otherwise the page returns to the driver saved by popFrom.
                                BaseSearchModel.setHomeDestination(mContext, selectedLocation).onErrorReturn(new Function<Throwable, RxJavaNonNull<Destination>>() {
                                    @Override
                                    public RxJavaNonNull apply(Throwable throwable) throws Throwable {
                                        // A failed save produces an empty wrapper, so get()
                                        // returns null and the subscriber takes the same path as
                                        // an unset result.
                                        return new RxJavaNonNull<>();
                                    }
                                }).subscribe(new Consumer<RxJavaNonNull>() {
                                    @Override
                                    public void accept(RxJavaNonNull rxJavaNonNull) throws Throwable {
                                        CToast.show(R.string.set_address_success);
                                        if (rxJavaNonNull.get() == null) {
                                            showNotSetDialog(ClickSelectDriver.this, 1);
                                        } else {
                                            mMapView.replaceDriver(mDriverData.popFrom(), mDriverData);
                                        }
                                    }
                                });
                            }
                            break;
                        case 1:
                            if (selectedLocation != null) {
                                // Mirrors the home case with the roles swapped. A null result
                                // opens the dialog with orderId 0, which shows the home texts.
                                BaseSearchModel.setCompanyDestination(mContext, selectedLocation).onErrorReturn(new Function<Throwable, RxJavaNonNull<Destination>>() {
                                    @Override
                                    public RxJavaNonNull apply(Throwable throwable) throws Throwable {
                                        return new RxJavaNonNull<>();
                                    }
                                }).subscribe(new Consumer<RxJavaNonNull>() {
                                    @Override
                                    public void accept(RxJavaNonNull rxJavaNonNull) throws Throwable {
                                        CToast.show(R.string.set_address_success);
                                        if (rxJavaNonNull.get() == null) {
                                            showNotSetDialog(ClickSelectDriver.this, 0);
                                        } else {
                                            mMapView.replaceDriver(mDriverData.popFrom(), mDriverData);
                                        }
                                    }
                                });
                            }
                            break;
                        case 8:
                            // roomId stays null when the driver data has no ClickSelectDriverData.
                            // If the map view has no ImHelper, nothing is sent.
                            String roomId = null;
                            ClickSelectDriverData data = mDriverData.getClickSelectDriverData();
                            if (data != null) {
                                roomId = data.getRoomId();
                            }
                            ImHelper imHelper = mMapView.getImHelper();
                            if (imHelper != null) {
                                imHelper.setRoomEndLocation(selectedLocation, roomId);
                            }
                            break;
                    }
                } else {
                    if (selectedLocation != null) {
                        // The route needs the current location as its start. Without it a toast is
                        // shown and the page is not switched.
                        LocationInfo nowLocation = LocationProviderProxy.get().getCurrentLocation();
                        if (nowLocation == null) {
                            CToast.show(R.string.current_location_has_failure);
                            return;
                        }
                        NaviLatLng start = nowLocation.naviPoint;
                        NaviLatLng end = selectedLocation.naviPoint;
                        // A selection with no naviPoint is ignored without any message.
                        if (end != null) {
                            RouteSelectDriverData data = new RouteSelectDriverData();
                            data.setStart(start);
                            data.setEnd(end);
                            data.setAddress(selectedLocation.address);
                            // The route start, end and address ride on the shared mDriverData into
                            // driver 5, with from set to 2.
                            mDriverData.setRouteSelectDriverData(data);
                            mDriverData.setFrom(2);
                            mMapView.replaceDriver(5, mDriverData);
                        }
                    }
                }
            } else {
                CToast.show("请重试");
            }
        }
    };

    /**
     * The payload is the looked-up place; when it is not a favorite, the button offers to add it.
     */
    private void updateFavoriteIcon(RxJavaNonNull rxJavaNonNull) throws Throwable {
        if (!((SearchAddress) rxJavaNonNull.get()).isFavorite()) {
            view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
        } else {
            view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
        }
    }

    /**
     * The three touch phases work together. Down raises the pin, move tracks the drag distance,
     * and up drops the pin only if the camera has not moved. After a pan, onCameraChangeFinish
     * drops it instead.
     */
    private AMap.OnMapTouchListener mapTouchListener = new AMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    // Without this guard, a second finger-down before the pin drops would restart
                    // the up animation from 0.
                    if (!animating) {
                        view.startUpAnimation(upAnimation);
                        animating = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Measures the distance from the down point, not the path travelled. Down at
                    // (100, 200) and a move to (103, 208) give dragX 3 and dragY 8.
                    dragX = Math.abs(motionEvent.getX() - touchDownX);
                    dragY = Math.abs(motionEvent.getY() - touchDownY);
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap that does not pan leaves the camera equal to the stored position, so
                    // the pin drops here. A pan changes the camera, and the drop is left to
                    // onCameraChangeFinish.
                    if (cameraPosition.equals(mMapView.getMap().getCameraPosition())) {
                        if (animating) {
                            view.startDownAnimation(downAnimation);
                            animating = false;
                        }
                    }
                    break;
            }
        }
    };

    private AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Stores the finished position so the next ACTION_UP has a current baseline to compare
            // against.
            ClickSelectDriver.this.cameraPosition = cameraPosition;
            if (animating) {
                view.startDownAnimation(downAnimation);
                animating = false;
            }
            // At least one axis must exceed 5. In the example above, dragY 8 passes, so the new
            // centre is looked up. A 3 by 4 wobble does not.
            if (dragX > 5 || dragY > 5) {
                // The view centre is the point that setPointToCenter fixes in restoreSelection, so
                // this is the spot under the pin. For a 1080 by 720 view it is (540, 360).
                Point point = new Point(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
                LatLng latLng = mMapView.getMap().getProjection().fromScreenLocation(point);
                // Reset before the asynchronous lookup. A later camera finish caused by zoom
                // buttons or moveToPoint then starts no lookup without a new drag.
                dragX = 0;
                dragY = 0;
                BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(new Consumer<LocationInfo>() {
                    @Override
                    public void accept(LocationInfo info) throws Throwable {
                        // Code 0 stores the result. Codes 1 and 404 show the lookup's
                        // errorDescription. Any other code leaves the view unchanged.
                        switch (info.code) {
                            case 0:
                                selectedLocation = info;
                                if (mDriverData != null) {
                                    // The favorite state is fetched only when orderId is -1. Every
                                    // other mode shows just the address.
                                    if (mDriverData.getOrderId() == -1) {
                                        BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).onErrorReturn(new Function<Throwable, RxJavaNonNull<SearchAddress>>() {
                                            @Override
                                            public RxJavaNonNull apply(Throwable throwable) throws Throwable {
                                                // If the favorite lookup fails, the selection
                                                // converted to a SearchAddress stands in, and its
                                                // own isFavorite flag sets the label.
                                                return new RxJavaNonNull<>(SearchResultUtil.convert(selectedLocation));
                                            }
                                        }).subscribe(new Consumer<RxJavaNonNull>() {
                                            @Override
                                            public void accept(RxJavaNonNull rxJavaNonNull) throws Throwable {
                                                SearchAddress address = (SearchAddress) rxJavaNonNull.get();
                                                if (address.isFavorite()) {
                                                    view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
                                                } else {
                                                    view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
                                                }
                                            }
                                        });
                                    } else {
                                        view.updateAddress(selectedLocation.address);
                                    }
                                }
                                break;
                            case 1:
                            case 404:
                                view.updateAddress(info.errorDescription);
                                break;
                        }
                    }
                });
            }
        }
    };

    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            // moveToPoint recenters on the POI. Because the drag fields stay 0 on a tap, the
            // resulting camera finish does not start a second lookup.
            if (poi != null) {
                String poiName = poi.getName();
                LatLng latLng = poi.getCoordinate();
                mMapView.moveToPoint(latLng);
                BaseSearchModel.getAddressByPoint(mContext, latLng)
                        .subscribe(info -> {
                            switch (info.code) {
                                case 0:
                                    selectedLocation = info;
                                    // The POI name replaces the geocoded address, so the view and
                                    // any favorite or route use the name the user tapped.
                                    selectedLocation.address = poiName;
                                    if (mDriverData != null) {
                                        if (mDriverData.getOrderId() == -1) {
                                            BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation))
                                                    .onErrorReturn(new Function<Throwable, RxJavaNonNull<SearchAddress>>() {
                                                        @Override
                                                        public RxJavaNonNull apply(Throwable throwable) throws Throwable {
                                                            return new RxJavaNonNull<>(SearchResultUtil.convert(selectedLocation));
                                                        }
                                                    }).subscribe(rxJavaNonNull -> {
                                                        SearchAddress address = rxJavaNonNull.get();
                                                        if (address.isFavorite()) {
                                                            view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
                                                        } else {
                                                            view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
                                                        }
                                                    });
                                        } else {
                                            view.updateAddress(selectedLocation.address);
                                        }
                                    }
                                    break;
                                case 1:
                                case 404:
                                    view.updateAddress(info.errorDescription);
                                    break;
                            }
                        });
            }
        }
    };

    private void locateCurrent() {
        // Takes the current location from LocationProviderProxy and moves to it at zoom level 15
        // before the lookup.
        LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
        if (locationInfo == null) {
            // This placeholder text is one that onFavoriteClick and onActionClick refuse, so no
            // action can run until a lookup succeeds.
            view.updateAddress("获取位置失败");
        } else {
            mMapView.moveToPoint(locationInfo.point, 15);
            BaseSearchModel.getAddressByPoint(mContext, locationInfo.point)
                    .onErrorReturn(new Function<Throwable, LocationInfo>() {
                        @Override
                        public LocationInfo apply(Throwable throwable) throws Throwable {
                            return new LocationInfo(404);
                        }
                    }).subscribe(info -> {
                        // A failed lookup comes through from onErrorReturn as a 404.
                        if (info == null) return;
                        // Unlike the other lookup paths, codes 1 and 404 show fixed texts here
                        // rather than errorDescription. Both texts are among those the action
                        // handlers refuse.
                        switch (info.code) {
                            case 0:
                                selectedLocation = info;
                                if (mDriverData != null) {
                                    if (mDriverData.getOrderId() == -1) {
                                        BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation))
                                                .onErrorReturn(new Function<Throwable, RxJavaNonNull<SearchAddress>>() {
                                                    @Override
                                                    public RxJavaNonNull apply(Throwable throwable) throws Throwable {
                                                        return new RxJavaNonNull<>(SearchResultUtil.convert(selectedLocation));
                                                    }
                                                })
                                                .subscribe(rxJavaNonNull -> updateFavoriteIcon(rxJavaNonNull));
                                    } else {
                                        view.updateAddress(selectedLocation.address);
                                    }
                                }
                                break;
                            case 1:
                                view.updateAddress("正在查询中");
                                break;
                            case 404:
                                view.updateAddress("地址查询失败");
                                break;
                        }
                    });
        }
    }

    /**
     * Runs once per add, posted from addSelfToMapView. It sets the centre, then the baseline
     * camera, then the starting selection, in that order.
     */
    private void restoreSelection(DriverData data) {
        // Pins the map's centre to the middle of the view and records the camera. ACTION_UP needs
        // this baseline before any camera move has finished.
        mMapView.getMap().setPointToCenter(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
        cameraPosition = mMapView.getMap().getCameraPosition();
        ClickSelectDriverData clickData = data.getClickSelectDriverData();
        // With no saved ClickSelectDriverData, or with one that has no point, the page starts from
        // the current location instead.
        if (clickData == null) {
            locateCurrent();
        } else {
            LatLng latLng = clickData.getPoint();
            if (latLng == null) {
                locateCurrent();
                return;
            }
            mMapView.moveToPoint(latLng, 15);
            String address = clickData.getAddress();
            // An empty saved address keeps the geocoded text. Otherwise the saved address replaces
            // it once the lookup succeeds, as the POI path does with the POI name.
            if (TextUtils.isEmpty(address)) {
                BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(info -> {
                    switch (info.code) {
                        case 0:
                            selectedLocation = info;
                            if (mDriverData != null) {
                                if (mDriverData.getOrderId() == -1) {
                                    BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation)).subscribe(rxJavaNonNull -> {
                                        SearchAddress favoriteAddress = rxJavaNonNull.get();
                                        if (favoriteAddress.isFavorite()) {
                                            view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
                                        } else {
                                            view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
                                        }
                                    });
                                } else {
                                    view.updateAddress(selectedLocation.address);
                                }
                            }
                            break;
                        case 1:
                        case 404:
                            view.updateAddress(info.errorDescription);
                            break;
                    }
                });
            } else {
                BaseSearchModel.getAddressByPoint(mContext, latLng).subscribe(info -> {
                    switch (info.code) {
                        case 0:
                            selectedLocation = info;
                            selectedLocation.address = address;
                            if (mDriverData != null) {
                                if (mDriverData.getOrderId() == -1) {
                                    BaseSearchModel.getFavorite(mContext, SearchResultUtil.convert(selectedLocation))
                                            .subscribe(rxJavaNonNull -> {
                                                SearchAddress favoriteAddress = rxJavaNonNull.get();
                                                if (favoriteAddress.isFavorite()) {
                                                    view.updateFavoriteAddress(selectedLocation.address, R.string.cancel_favorite);
                                                } else {
                                                    view.updateFavoriteAddress(selectedLocation.address, R.string.enter_favorite);
                                                }
                                            });
                                } else {
                                    view.updateAddress(selectedLocation.address);
                                }
                            }
                            break;
                        case 1:
                        case 404:
                            view.updateAddress(info.errorDescription);
                            break;
                    }
                });
            }
        }
    }

    /**
     * Static, taking the driver only to reach its context. orderId 0 gives the home texts and 1
     * the company texts; any other value leaves both empty. If the factory returns null, no dialog
     * appears.
     */
    static void showNotSetDialog(ClickSelectDriver driver, int orderId) {
        String title = "";
        String content = "";
        if (orderId == 0) {
            title = driver.mContext.getString(R.string.home_not_set);
            content = driver.mContext.getString(R.string.go_set_home);
        } else if (orderId == 1) {
            title = driver.mContext.getString(R.string.company_not_set);
            content = driver.mContext.getString(R.string.go_set_company);
        }
        StandardDialog standardDialog = VirtualDialogFactory.create(StandardDialog.class);
        if (standardDialog != null) {
            standardDialog.setTitle(title);
            standardDialog.setContent(content);
            standardDialog.setActionListener(new StandardDialog.onActionListener() {
                @Override
                public void onPositiveClick() {
                    // The positive button opens FragmentSettingDestination with type set to the
                    // same orderId that chose the dialog texts. The negative button does nothing.
                    if (ActivityBridge.getImpl() != null) {
                        Bundle b = new Bundle();
                        b.putInt("type", orderId);
                        ActivityBridge.getImpl().addFragment(new FragmentSettingDestination(), b);
                    }
                }

                @Override
                public void onNegativeClick(boolean clickImmediately) {

                }
            });
            standardDialog.show();
        }
    }

    @Override
    public void onThemeChanged(Theme to) {
        super.onThemeChanged(to);
        view.onThemeChanged(to);
    }

    @Override
    public void onRemove() {
        super.onRemove();
        mMapView.getMap().setOnMapTouchListener(null);
        mMapView.getMap().setOnCameraChangeListener(null);
        mMapView.getMap().setOnPOIClickListener(null);
        mMapView.removeView(view);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override public Page page() { return Page.MAP_CLICK_SELECT; }

    /**
     * Voice zoom goes through the same listener methods as the on-screen buttons.
     */
    @Override
    public void onSpeechMapZoomIn() {
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    @Override
    public void onTrafficEnabled(boolean enable) {
        view.onTrafficEnabled(enable);
    }

    @Override
    public void onChangeRoomDestinationSuccess() {
        CarmanDialogUtil.dismiss();
        ((BaseActivity)mContext).onBackPressed();
    }

    @Override
    public void onChangeRoomDestinationFailure(int type) {
        CarmanDialogUtil.dismiss();
        CToast.show("终点设置失败");
    }
}
