/*
 * Drives the follow-mode map screen: it puts a FollowDriverView on the NewMapView, redraws the car
 * from each GPS fix, and wires the AMap touch, click, long-press, POI and marker listeners.
 * Pressing the map unlocks the camera from the car, and a handler locks it again ten seconds after
 * the last press. POI taps and long presses look up details and show one selection marker, from
 * which route selection starts by swapping in another driver that shares mDriverData. IM callbacks
 * are forwarded to driverView and ImHelper. addSelfToMapView sets this up, and onRemove detaches
 * the listeners, stops following, cancels queued work and drops imHelper.
 */
package net.fennora.carman.navi.driver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.List;

import net.fennora.carman.bridge.ActivityBridge;
import net.fennora.carman.bridge.VoiceBridge;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.common.base.mirror.MToast;
import net.fennora.carman.common.field.Motion;
import net.fennora.carman.common.field.NewMotion;
import net.fennora.carman.common.field.Page;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.common.utils.CarmanDialogUtil;
import net.fennora.carman.im.bean.IRoom;
import net.fennora.carman.im.bean.IRoomSnapshot;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.bean.PoiItemSearchResult;
import net.fennora.carman.navi.driver.bean.RoomDestination;
import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.view.FollowDriverView;
import net.fennora.carman.navi.fragment.TextChatFragment;
import net.fennora.carman.navi.helper.ImHelper;
import net.fennora.carman.navi.helper.TextChatHelper;
import net.fennora.carman.navi.helper.bean.ImMessage;
import net.fennora.carman.navi.layer.model.MirrorBaseModel;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.presenter.FollowOverlayManager;
import net.fennora.carman.navi.presenter.NaviDataManager;
import net.fennora.carman.navi.presenter.inter.listener.IFollowLocationListener;
import net.fennora.carman.navi.utils.MapUtil;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.speech.SpeechFragment;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.NetUtils;
import net.fennora.carman.utils.RxJavaNonNull;
import net.fennora.carman.utils.SpUtil;
import net.fennora.carman.utils.WeakReferenceHandler;

import io.reactivex.rxjava3.disposables.Disposable;

public class FollowMapDriver extends BaseMapDriver {

    /**
     * Created in the constructor before anything else touches it. onRemove detaches it from the
     * map but leaves the field set, so callbacks that arrive later still reach a live object.
     */
    private FollowDriverView driverView;
    /**
     * Taken from getImHelper() as the constructor's last step and set to null in onRemove, which
     * is why nearly every use is guarded by a null check.
     */
    private ImHelper imHelper;
    /**
     * 是否等待检查全局免打扰的状态
     */
    private boolean pendingMuteCheck;
    //save gps location
    private AMapNaviLocation naviLocation;
    //search point marker
    private Marker clickMarker;
    /**
     * Holds only the most recent reverse-geocode subscription. onRemove disposes it so a result
     * that arrives late cannot add a marker to a map this driver has left.
     */
    private Disposable addressLookup;

    /**
     * Reacts to finger-down only. Each press unlocks the camera at once and restarts a ten-second
     * relock timer. If presses come at t=0 s and t=4 s, the camera locks to the car again at t=14
     * s, not at t=10 s.
     */
    private AMap.OnMapTouchListener mapTouchListener = new AMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Drops the relock scheduled by any earlier press so that only one timer is
                // outstanding; without this the press at t=0 s would still relock at t=10 s.
                touchHandler.removeMessages(MapTouchHandler.DISPATCH_MESSAGE_TOUCH_LOCK);
                touchHandler.sendEmptyMessage(MapTouchHandler.DISPATCH_MESSAGE_TOUCH_UNLOCK );
                touchHandler.sendEmptyMessageDelayed(MapTouchHandler.DISPATCH_MESSAGE_TOUCH_LOCK, 1000 * 10);
            }
        }
    };

    /**
     * All of its messages are removed in onRemove, so a pending relock cannot fire after the
     * driver is gone.
     */
    private Handler touchHandler = new MapTouchHandler(this);

    /**
     * Switches the follow overlay's car lock in response to the touch listener's messages and
     * refreshes the car-mode button whenever the lock changes.
     */
    static class MapTouchHandler extends WeakReferenceHandler<FollowMapDriver> {

        /**
         * Sent at once on finger-down to release the camera from the car.
         */
        private static final int DISPATCH_MESSAGE_TOUCH_UNLOCK = 1;
        /**
         * Sent with a ten-second delay to pin the camera back to the car.
         */
        private static final int DISPATCH_MESSAGE_TOUCH_LOCK = 2;

        MapTouchHandler(FollowMapDriver driver) {
            super(driver);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The driver is reached through a weak reference; once that is cleared the message is
            // ignored.
            FollowMapDriver driver = mWeakReferenceInstance.get();
            if(driver == null){
                return;
            }
            // With no follow overlay there is no lock to change.
            if(driver.mMapView.getFollowOverLay() == null){
                return;
            }

            switch (msg.what){
                case DISPATCH_MESSAGE_TOUCH_UNLOCK:
                    // Acts only on a real change, so a burst of presses does not redraw the
                    // car-mode button again and again.
                    if(driver.mMapView.getFollowOverLay().isCarLock()){
                        driver.mMapView.getFollowOverLay().setCarLock(false);
                        driver.updateCarModeView();
                    }
                    break;
                case DISPATCH_MESSAGE_TOUCH_LOCK:
                    // Same rule for relocking: no work if the user already relocked by hand.
                    if(!driver.mMapView.getFollowOverLay().isCarLock()){
                        driver.mMapView.getFollowOverLay().setCarLock(true);
                        driver.updateCarModeView();
                    }
                    break;
            }
        }
    }

    /**
     * The tap is handled 120 ms later instead of at once. A POI click for the same tap removes
     * mapClickRunnable, so a tap on a POI opens its panel without also toggling the view mode.
     */
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            driverView.postDelayed(mapClickRunnable, 120);
        }
    };

    private Runnable mapClickRunnable = new Runnable() {
        @Override
        public void run() {
            // A plain tap closes the POI panel if one is open; otherwise it asks the view to
            // switch its display mode.
            if(driverView.isMapPoiViewDisplay()){
                driverView.dismissMapPoiLayer();
            }else {
                driverView.replaceMode();
            }
        }
    };

    /**
     * A long press reverse-geocodes the pressed point and shows it as a selection marker.
     */
    private AMap.OnMapLongClickListener mapLongClickListener = this::searchMapClick;

    private AMap.OnPOIClickListener poiClickListener = new AMap.OnPOIClickListener() {
        @Override
        public void onPOIClick(Poi poi) {
            // Cancels the deferred plain-tap handling for this same tap.
            driverView.removeCallbacks(mapClickRunnable);
            if (poi != null) {
                searchPoi(poi);
            } else {
                // A null POI is reported with the network-unavailable message.
                CToast.show(R.string.stander_network_avoid);
            }
        }
    };

    /**
     * Taps on marker icons open the list of users behind that marker.
     */
    private AMap.OnMarkerClickListener markerClickListener = this::onMarkerClicked;

    /**
     * Keeps the unread text-chat badge up to date. queryUnreadMessages registers it and onRemove
     * unregisters it.
     */
    private TextChatSafeImpl textChatListener = new TextChatSafeImpl() {
        @Override
        public void onRefrashnums(int nums) {
            if (driverView != null){
                driverView.setTextChatNums(nums);
            }
        }

        @Override
        public void onClearReadNums() {
            driverView.ClearTextChatNums();
        }
    };

    /**
     * Turns FollowDriverView button actions into map, IM and driver-switch operations. The speech
     * callbacks near the end of the class reuse it, so voice commands and taps follow the same
     * path.
     */
    private FollowDriverView.OnActionListener actionListener = new FollowDriverView.OnActionListener() {
        // The status reported reflects the mode before the click, and then the mode moves on:
        // unlocked becomes locked with its orientation unchanged, locked head-up becomes north-up,
        // and locked north-up becomes head-up. Example: locked and north-up reports the NORTH_UP
        // motion, then switches to head-up.
        @Override
        public void onCarModeClick() {
            FollowOverlayManager followOverLay = mMapView.getFollowOverLay();
            if(followOverLay != null) {
                if (followOverLay.isCarLock()) {
                    if (followOverLay.isHeadUp()) {
                        onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_HEAD_UP.toString());
                    } else {
                        onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_NORTH_UP.toString());
                    }
                } else {
                    onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_CAR_MODE_LOCATION.toString());
                }

                // The second check reads the same lock state as the first, because nothing has
                // changed yet; only the block below alters it.
                if(followOverLay.isCarLock()) {
                    if (followOverLay.isHeadUp()) {
                        followOverLay.setNorthUp();
                    } else {
                        followOverLay.setHeadUp();
                    }
                }else{
                    followOverLay.setCarLock(true);
                }
            }
            // Refreshes the button even when there is no overlay; updateCarModeView itself skips
            // the refresh in that case.
            updateCarModeView();
        }

        // Nothing happens without a current fix or when the address has no navigation point. With
        // a POI id, the POI is fetched first and the route ends at its exit point. Otherwise the
        // route ends at the address point directly.
        @Override
        public void onPoiNavigationClick(final SearchAddress addr) {
            LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
            if (currentLocation != null){
                // The route runs from the current location to the address.
                NaviLatLng addressPoint = addr.getNaviPoint();
                if (addressPoint != null) {
                    final NaviLatLng currentPoint = currentLocation.naviPoint;

                    final String poi_id = addr.getPoi_id();
                    // A null or empty poi_id both count as no id.
                    if (poi_id != null && poi_id.length() != 0) {
                        // The searching dialog opens when the request is made and is closed in
                        // handlePoiSearchResult.
                        MirrorBaseModel.searchPoiItemById(mContext, addr)
                                .doOnRequest(this::showSearchingDialog)
                                .subscribe(result -> handlePoiSearchResult(currentPoint, addr, result));
                    } else {
                        startRouteSelect(currentPoint, addressPoint, addr.getName());
                    }
                }
            }
        }
        // The long parameter only matches the doOnRequest callback signature and is not used.
        private void showSearchingDialog(long req){
            CarmanDialogUtil.show(mContext.getString(R.string.searching));
        }

        // The dialog is dismissed first, so it closes on every outcome, including a null result.
        // Code 1000 with an item starts the route, and code 1000 without one shows the
        // empty-result toast. Any other code is passed to toastSearchResult to pick the message.
        private void handlePoiSearchResult(NaviLatLng start, SearchAddress addr, RxJavaNonNull<PoiItemSearchResult> result) throws Throwable {
            CarmanDialogUtil.dismiss();
            PoiItemSearchResult searchResult = result.get();
            if(searchResult != null){
                int code = searchResult.getCode();
                if(code == 1000){
                    PoiItem poiInfo = searchResult.getPoiItem();
                    if(poiInfo == null){
                        CToast.show(R.string.search_result_null);
                    }else {
                        // The end point is the fetched item's exit point, not the address's own
                        // navigation point.
                        startRouteSelect(start, SearchResultUtil.convert(poiInfo).getExitNaviPoint(), addr.getName());
                    }
                }else {
                    BaseSearchModel.toastSearchResult(mContext, code, "");
                }
            }
        }

        // Stores the route request on the shared mDriverData, records this driver's type as the
        // origin, and replaces this driver with driver 5. If mDriverData is null the click is
        // silently dropped.
        private void startRouteSelect(NaviLatLng start, NaviLatLng end, String address){
            RouteSelectDriverData data = new RouteSelectDriverData();
            data.setStart(start);
            data.setEnd(end);
            data.setAddress(address);
            if(mDriverData != null){
                mDriverData.setRouteSelectDriverData(data);
                mDriverData.setFrom(type());
                mMapView.replaceDriver(5, mDriverData);
            }
        }

        // Clears both markers that go with the POI panel: the room-destination marker and the tap
        // selection marker.
        @Override
        public void onMapPoiViewDismiss() {
            if(imHelper != null) {
                imHelper.clearRoomDestinationMarker();
                clearClickMarker();
            }
        }

        @Override
        public void onAddMapPoiLayer() {

        }

        // Reports a motion only when the action was triggered automatically. Logged-in users go to
        // the group list and others to the login page, both tagged with this page's value.
        @Override
        public void onGroupClick(boolean auto) {
            if(auto){
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_CLICK_MORE_ROOM_F.toString());
            }
            if(imHelper != null ){
                if(SpUtil.isOnLogin(mContext)){
                    imHelper.onDriver2GroupListPage(page().value);
                }else{
                    imHelper.onDriver2LoginPage(page().value);
                }
            }
        }

        // Only starting to speak needs the network. A release (speaking false) always goes
        // through, so a talk already in progress can still be ended without a connection.
        @Override
        public void onMicrophoneClick(boolean speaking) {
            //网络判断
            if (speaking && !NetUtils.isOpenNetWork(mContext)) {
                VoiceBridge.getImpl().ttsDirection(R.string.stander_network_avoid);
                return;
            }
            if(imHelper != null){
                imHelper.onDriverMicrophoneClick(speaking, page(), true);
            }
        }

        // Same network rule as the single click, for the long-press variant.
        @Override
        public void onMicrophoneLongClick(boolean speaking) {
            //网络判断
            if (speaking && !NetUtils.isOpenNetWork(mContext)) {
                VoiceBridge.getImpl().ttsDirection(R.string.stander_network_avoid);
                return;
            }
            if(imHelper != null){
                imHelper.onDriverMicrophoneLongClick(speaking, page(), true);
            }
        }

        // Reports a motion only for automatic triggers, then lets imHelper show all room members.
        @Override
        public void onSeeAllClick(boolean auto) {
            if(auto){
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.IM_MAP_CLICK_LOOK_ALL_FRIEND_F.toString());
            }
            if(imHelper != null){
                imHelper.onSeeAllClick();
            }
        }

        // Resets the order id to -1 and records this driver as the origin before switching to
        // driver 1. An automatic trigger also speaks a prompt to pick an address.
        @Override
        public void onNavigationClick(boolean auto) {
            if(auto){
                VoiceBridge.getImpl().ttsDirection(R.string.please_select_address);
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_FOLLOW_CLICK_COMMON_DESTINATION_F.toString());
            }
            if(mDriverData != null){
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(type());
                mMapView.replaceDriver(1, mDriverData);
            }
        }

        // Adding a group requires a login; without one the user is sent to the login page.
        @Override
        public void onSettingLayerAddActionClick() {
            if(imHelper != null){
                if(SpUtil.isOnLogin(mContext)){
                    imHelper.onAddGroupClick(page().value);
                }else {
                    imHelper.onDriver2LoginPage(page().value);
                }
            }
        }

        @Override
        public void onSettingLayerRoomSettingActionClick() {
            if(imHelper != null ){
                imHelper.onGroupSettingClick(page().value);
            }
        }

        // The mute flag is passed to gMute unchanged together with the night-mode state, so the
        // helper can style its feedback.
        @Override
        public void onSettingLayerMuteActionClick(boolean mute) {
            if(mute){
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.IM_MAP_CLICK_ROOM_UN_MUTE.toString());
            }else{
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.IM_MAP_CLICK_ROOM_MUTE.toString());
            }
            if (imHelper != null){
                imHelper.gMute(mute, true, mMapView.isMapNightMode());
            }
        }

        @Override
        public void onSettingLayerShareActionClick() {
            if (imHelper != null) {
                imHelper.share();
            }
        }

        @Override
        public void onSettingLayerDestinationActionClick() {
            onRoomDestinationClick();
        }

        @Override
        public void onSettingLayerOfflineActionClick() {
            if (imHelper != null) {
                imHelper.onOfflineClick();
            }
        }

        @Override
        public void onSettingLayerMoreActionClick() {
            onGroupClick(false);
        }

        @Override
        public void onRoomGMuteClick(boolean mute) {

        }

        @Override
        public void onRoomListClick() {

        }

        // Reports the toggle and then applies it to the map layer.
        @Override
        public void onTrafficClick(boolean enabled) {
            if(enabled){
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_OPEN.toString());
            }else{
                onStatusAction(NewMotion.GLOBAL_STATUS, Motion.MAP_GENERAL_CLICK_TRAFFIC_CLOSE.toString());
            }
            mMapView.setTrafficEnabled(enabled);
        }

        // Calls onSeeAllClick with auto set to false, so no motion is reported on this path.
        @Override
        public void onSettingLayerSeeAllActionClick() {
            onSeeAllClick(false);
            driverView.onSettingLayerSeeAllClick();
        }

        // Joins the chosen room by its id, passing night mode for the helper's UI.
        @Override
        public void onSettingLayerRoomItemClick(IRoomSnapshot snapshot) {
            if (imHelper != null) {
                imHelper.joinRoom(snapshot.getId(), mMapView.isMapNightMode());
            }
        }

        // mContext is cast to BaseActivity, so the driver must be built with an activity context.
        @Override
        public void onBackClick() {
            ((BaseActivity) mContext).onBackPressed();
        }

        // Opens the invite screen only when there is a current room with a non-null id.
        @Override
        public void onAddMemberActionClick() {
            IRoom currentRoom = imHelper == null ? null : imHelper.getCurrentRoom();
            if (currentRoom != null && currentRoom.getId() != null && imHelper != null) {
                ActivityBridge.getImpl().toTalkieInviteFriendFragment(imHelper.getCurrentRoom().getId(), "FollowMapDriver");
            }
        }

        // Opens the speech fragment in its simple layout, passing its source and origin through
        // the bundle keys it reads.
        @Override
        public void onVoiceClick() {
            Bundle bundle = new Bundle();
            bundle.putString("speechSource", "navi_simple");
            bundle.putBoolean("showSimpleUI", true);
            bundle.putInt("speechFrom", 1);
            ActivityBridge.getImpl().addFragment(new SpeechFragment(), bundle);
        }

        // Same switch to driver 1 as onNavigationClick, but with no prompt and no motion report.
        @Override
        public void onSearchClick() {
            if(mDriverData != null){
                mDriverData.setOrderId(-1);
                mDriverData.setFrom(type());
                mMapView.replaceDriver(1, mDriverData);
            }
        }

        @Override
        public void onDisplaySpeakingUserCard(IUser user) {
            if (imHelper != null){
                imHelper.showUserDialog(user, page().value);
            }
        }

        // Clears the room's unread count before the chat fragment opens, so the badge does not
        // show messages the user is about to read.
        @Override
        public void onTextChatActionClick(Context context) {
            IRoom currentRoom = imHelper == null ? null : imHelper.getCurrentRoom();
            if(currentRoom != null && currentRoom.getId() != null) {
                TextChatHelper.getInstance(context).clearRoomRead(currentRoom.getId());
                TextChatFragment fragment = new TextChatFragment();
                ActivityBridge.getImpl().addFragment(fragment);
            }
        }

        // logAction also asks imHelper to refresh talk-back data before the settings layer is
        // filled with all rooms.
        @Override
        public void onAddImSettingLayer() {
            logAction("onAddImSettingLayer");
            if(imHelper != null){
                driverView.onAddImSettingLayer(imHelper.getAllRooms());
            }
        }

        // Pins the camera back to the car without changing the orientation.
        @Override
        public void onResumeMapClick(boolean auto) {
            if(auto){
                onStatusAction(NewMotion.GLOBAL_WRC_CLICK, Motion.MAP_GENERAL_CLICK_CAR_MODE_LOCATION_F.toString());
            }
            if (mMapView.getFollowOverLay() != null)
                mMapView.getFollowOverLay().setCarLock(true);
            updateCarModeView();
        }

        // When preMapZoom returns true, the zoom is posted 100 ms later on the view; otherwise it
        // runs at once. Without a follow overlay nothing happens.
        @Override
        public void onZoomInClick() {
            if(mMapView.getFollowOverLay() != null) {
                if (mMapView.getFollowOverLay().preMapZoom()) {
                    driverView.postDelayed(this::zoomIn, 100);
                } else {
                    mMapView.zoomIn();
                }
            }
        }
        // Wrapped as a method so it can be posted as a Runnable.
        private void zoomIn(){
            mMapView.zoomIn();
        }

        @Override
        public void onZoomOutClick() {
            if(mMapView.getFollowOverLay() != null) {
                if (mMapView.getFollowOverLay().preMapZoom()) {
                    driverView.postDelayed(this::zoomOut, 100);
                } else {
                    mMapView.zoomOut();
                }
            }
        }
        private void zoomOut(){
            mMapView.zoomOut();
        }

        // With no destination set, users allowed to change it open the map picker (mode 8) for the
        // current room, and others get a not-set toast. With a destination set, the camera is
        // unlocked, the tap marker is replaced by the destination marker, and the view receives
        // the destination with the current point attached.
        @Override
        public void onRoomDestinationClick() {
            if (imHelper == null) return;
            RoomDestination roomEndLocation = imHelper.getRoomEndLocation();
            if(roomEndLocation == null){
                if (imHelper.onCheckChangeRoomDestinationPermission()){
                    IRoom room = imHelper.getCurrentRoom();
                    if(room != null) {
                        String id = room.getId();
                        MapSwitchManager.get().toMapClickSelect(8, id, "", "");
                    }
                }else{
                    CToast.show(R.string.dest_not_set);
                }
            }else{
                LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
                if(currentLocation == null){
                    CToast.show(R.string.current_location_has_failure);
                }else {
                    if(mMapView.getFollowOverLay() != null){
                        // Unlocking stops the camera from following the car. This path schedules
                        // no relock, so the camera stays free until the user or a touch timer
                        // locks it again.
                        mMapView.getFollowOverLay().setCarLock(false);
                    }
                    clearClickMarker();
                    imHelper.onAddRoomDestinationMarker(mMapView.getMap(), roomEndLocation.getPoint());
                    // Needs the current point, which is why a missing fix is handled first with
                    // its own toast.
                    roomEndLocation.setCurrentPoint(currentLocation.point);
                    driverView.onUpdateRoomDestination(roomEndLocation);
                    driverView.dismissSettingLayer();
                }
            }
        }
    };

    /**
     * Order matters: the view must exist before initActionListener attaches the listener, and the
     * mute flag must be set before any onUpdateGMute arrives. imHelper is assigned last, so none
     * of these steps can use it.
     */
    public FollowMapDriver(NewMapView view) {
        super(view);
        initDriverView();
        initActionListener();
        markMuteCheckPending();
        queryUnreadMessages();
        imHelper = getImHelper();
    }

    private void initDriverView(){
        driverView = new FollowDriverView(mContext, false);
    }
    /**
     * Registered through startFollow in addSelfToMapView and removed in onRemove. Every fix that
     * has coordinates redraws the car with its bearing. The fix is stored even without
     * coordinates, and a null fix is ignored.
     */
    private IFollowLocationListener followLocationListener = new IFollowLocationListener(){

        @Override
        public void onGpsLocationProvider(AMapNaviLocation location) {
            if(location != null){
                NaviLatLng naviLatLng = location.getCoord();
                if(naviLatLng != null) {
                    if(mMapView.getFollowOverLay() != null) {
                        mMapView.getFollowOverLay().drawCarOverlay(naviLatLng.getLatitude(), naviLatLng.getLongitude(), location.getBearing());
                    }
                }
                // Kept so getCurrentLocation can return the latest GPS fix.
                naviLocation = location;
            }
        }
    };

    /**
     * Runs posted on driverView after it has been added to the map. It draws the car, refreshes
     * talk-back and share-location data, then installs the five AMap listeners that onRemove
     * clears again.
     */
    private void bindMapListeners(){
        drawCurrentLocation();
        logAction("addSelfToMapView");
        if (imHelper != null) {
            imHelper.onDriverGetShareLocationUserIcon2Callback(true);
        }
        mMapView.getMap().setOnMapClickListener(mapClickListener);
        mMapView.getMap().setOnMapTouchListener(mapTouchListener);
        mMapView.getMap().setOnMapLongClickListener(mapLongClickListener);
        mMapView.getMap().setOnPOIClickListener(poiClickListener);
        mMapView.getMap().setOnMarkerClickListener(markerClickListener);
    }

    /**
     * Asks imHelper to deliver the user icons of shared locations again.
     */
    private void enableShareLocation(){
        if (imHelper != null) {
            imHelper.onDriverGetShareLocationUserIcon2Callback(true);
        }
    }

    /**
     * Turns off share-location icon delivery and rebuilds the settings layer from the current
     * rooms.
     */
    private void disableShareLocationAndRefresh(){
        if (imHelper != null) {
            imHelper.onDriverGetShareLocationUserIcon2Callback(false);
            driverView.onAddImSettingLayer(imHelper.getAllRooms());
        }
    }

    /**
     * Turns on share-location icon delivery and rebuilds the settings layer, so the room list
     * matches the new user list.
     */
    private void enableShareLocationAndRefresh(){
        if(imHelper != null){
            imHelper.onDriverGetShareLocationUserIcon2Callback(true);
            driverView.onAddImSettingLayer(imHelper.getAllRooms());
        }
    }

    /**
     * With no cached location it requests one LBS fix through a listener that removes itself and
     * then calls back in here. If the proxy still has no location, that call requests another fix,
     * and this repeats until one arrives.
     */
    private void drawCurrentLocation(){
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if(location == null){
            LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener(){

                @Override
                public void onLbsLocationProvider(LocationInfo info) {
                    super.onLbsLocationProvider(info);
                    LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                    drawCurrentLocation();
                }
            });
        }else{
            if(mMapView.getFollowOverLay() != null) {
                mMapView.getFollowOverLay().drawCarOverlay(location.latitude, location.longitude, location.angle);
            }
        }
    }

    /**
     * Mirrors the overlay's lock and head-up state on the car-mode button; without an overlay the
     * button is left as it is.
     */
    private void updateCarModeView(){
        FollowOverlayManager followOverLay = mMapView.getFollowOverLay();
        if(followOverLay != null){
            driverView.onUpdateCarMode(followOverLay.isCarLock(), followOverLay.isHeadUp());
        }
    }

    /**
     * This value is recorded as the origin whenever this driver hands over to another one.
     */
    @Override
    public int type() {
        return 9;
    }

    /**
     * The camera moves to the current location, the view is attached, following starts, and
     * listener binding is posted until the view is ready. The camera always ends up locked to the
     * car in north-up mode, and the button is updated to match.
     */
    @Override
    public void addSelfToMapView(DriverData data) {
        super.addSelfToMapView(data);

        // go to current location
        mMapView.moveCurrentLocation();

        mMapView.addView(driverView);

        if(imHelper != null && imHelper.isSelfOnline() && mMapView.getFollowOverLay() != null){
            mMapView.getFollowOverLay().setCarLock(false);
        }
        // Starts GPS updates into followLocationListener; onRemove must stop them with the same
        // listener instance.
        NaviDataManager.get().startFollow(followLocationListener);
        // Posting defers binding until after the view just added has been through the UI queue.
        driverView.post(this::bindMapListeners);

        FollowOverlayManager followOverLay = mMapView.getFollowOverLay();
        if(followOverLay != null){
            followOverLay.setCarLock(true);
            followOverLay.setNorthUp();
        }

        updateCarModeView();
    }

    @Override
    public Page page() {
        return Page.MAP_FOLLOW;
    }

    /**
     * Null until the first GPS fix reaches followLocationListener.
     */
    @Override
    public AMapNaviLocation getCurrentLocation() {
        return naviLocation;
    }

    @Override
    public void onEasyConnect(boolean connect) {
        super.onEasyConnect(connect);
        if(driverView != null){
            driverView.onEasyConnect(connect);
        }
    }

    /**
     * The view decides whether back closes one of its own layers.
     */
    @Override
    public boolean onBackPressed() {
        return driverView.onProcessBack();
    }

    /**
     * Gesture checks for each screen region are answered by the view, which knows which of its
     * layers cover that region.
     */
    @Override
    public boolean isConsumeCenter(int finger) {
        return driverView.isConsumeCenter(finger);
    }

    @Override
    public boolean isConsumeLeftUp(int finger) {
        return driverView.isConsumeLeftUp(finger);
    }

    @Override
    public boolean isConsumeRightUp(int finger) {
        return driverView.isConsumeRightUp(finger);
    }

    @Override
    public boolean isConsumeLeftDown(int finger) {
        return driverView.isConsumeLeftDown(finger);
    }

    @Override
    public boolean isConsumeRightDown(int finger) {
        return driverView.isConsumeRightDown(finger);
    }

    /**
     * Posted because IM callbacks may not arrive on the UI thread, while the work touches views.
     */
    @Override
    public void onUserListResp() {
        driverView.post(this::enableShareLocationAndRefresh);
    }

    /**
     * A joined room now exists, so queryUnreadMessages can register the unread listener and fetch
     * the count.
     */
    @Override
    public void onJoinRoomResp() {
        logAction("onJoinRoomResp");
        driverView.post(this::enableShareLocation);
        queryUnreadMessages();
    }

    @Override
    public void onSelfOnline(int status) {
        logAction("onSelfOnline");
        // Only status 1 turns location sharing on.
        driverView.post(() -> setShareLocationEnabled(status));
    }

    /**
     * Only refreshes talk-back data through logAction.
     */
    @Override
    public void onSelfOffline(boolean kicked) {
        logAction("onSelfOffline");
    }

    @Override
    public void onSelfKickedNtf() {
        logAction("onSelfKickedNtf");
    }

    /**
     * A pop of ImMainNewFragment (matched ignoring case) is ignored. Any other pop turns off
     * share-location icons and refreshes the room layer.
     */
    @Override
    public void onTopFragmentPop(int level, String fragment) {
        if(!TextUtils.isEmpty(fragment) && "ImMainNewFragment".equalsIgnoreCase(fragment)){
            return;
        }
        logAction("onTopFragmentPop" + fragment);
        driverView.post(this::disableShareLocationAndRefresh);
    }

    /**
     * Undoes addSelfToMapView and the constructor: dialogs, queued taps, view, GPS follow,
     * overlay, lookup, marker, camera tilt, map listeners, the chat listener and handler messages.
     * imHelper is nulled last, after it has been told about the removal.
     */
    @Override
    public void onRemove() {
        super.onRemove();
        CarmanDialogUtil.dismiss();
        driverView.removeCallbacks(mapClickRunnable);
        driverView.onRemove();
        mMapView.removeView(driverView);
        NaviDataManager.get().stopFollow(followLocationListener);
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().pauseOverLay(true);
        }
        if(imHelper != null){
            imHelper.onDriverRemove();
        }
        if (addressLookup != null) addressLookup.dispose();
        clearClickMarker();
        // Resets the tilt to 0 so the next driver does not inherit a tilted camera.
        mMapView.getMap().moveCamera(CameraUpdateFactory.changeTilt(0f));
        mMapView.getMap().setOnMapClickListener(null);
        mMapView.getMap().setOnMapTouchListener(null);
        mMapView.getMap().setOnMapLongClickListener(null);
        mMapView.getMap().setOnPOIClickListener(null);
        mMapView.getMap().setOnMarkerClickListener(null);
        TextChatHelper.getInstance(mContext).removeUpdateListener(textChatListener);
        driverView.setActionListener(null);
        touchHandler.removeCallbacksAndMessages(null);
        // Every guarded imHelper use in later callbacks becomes a no-op.
        imHelper = null;
    }

    /**
     * Redraws the car as soon as a new LBS fix is available.
     */
    @Override
    public void onLbsLocationSuccess(LocationInfo location) {
        drawCurrentLocation();
    }

    @Override
    public void onHomeActivityResume() {
        if (imHelper != null) {
            imHelper.onHomeActivityResume();
        }
    }

    @Override
    public void onHomeActivityPause() {
        if (imHelper != null) {
            imHelper.onHomeActivityPause();
        }
    }

    @Override
    public void onCheckRoomDestinationVisibility(boolean visibility) {
        driverView.onRoomDestinationViewVisibility(visibility);
    }

    @Override
    public void onJoinRoom(boolean hideTopFragment) {
        driverView.onJoinRoom(hideTopFragment);
    }

    @Override
    public void onNoJoinRoom() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onNoImAction() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onNoLogin() {
        driverView.onNoJoinRoom();
    }

    @Override
    public void onUserInfoResp(IUser user) {
        if(imHelper != null){
            imHelper.showUserResultDialog(user, page().value);
        }
    }

    /**
     * Shows a speaking notice only when the dispatcher knows who is speaking in that room.
     */
    @Override
    public void onPlayImStart(String roomId) {
        IUser speakingUser = ImDispatcher.get().getSpeakingUser(roomId);
        if(speakingUser != null){
            ImMessage imMessage = new ImMessage(ImMessage.Type.MEMBER_SPEAKING, speakingUser);
            onUpdateRoomMessage(imMessage);
        }
    }

    /**
     * Sends the finish message with no user, which ends the speaking notice.
     */
    @Override
    public void onPlayImEnd() {
        ImMessage imMessage = new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH);
        onUpdateRoomMessage(imMessage);
    }

    /**
     * Asks imHelper to deliver the user icons of shared locations again.
     */
    @Override
    public void onRoomLocationSharingChange(boolean sharing) {
        if (imHelper != null) {
            imHelper.onDriverGetShareLocationUserIcon2Callback(true);
        }
    }

    /**
     * Replaces addressLookup with the new subscription; the result is handled by
     * showLocationMarker.
     */
    private void searchAddressByPoint(final LatLng latLng){
        addressLookup = BaseSearchModel.getAddressByPoint(mContext, latLng)
                .subscribe(this::showLocationMarker);
    }

    /**
     * Code 0 shows the marker and the address panel, but only when a current location exists. Code
     * 404 shows the service's error text, and any other code is ignored.
     */
    private void showLocationMarker(LocationInfo locationInfo) throws Throwable {
        switch (locationInfo.code){
            case 0:
                if(LocationProviderProxy.get().getCurrentLocation() != null){
                    if(imHelper != null){
                        imHelper.clearRoomDestinationMarker();
                    }
                    clearClickMarker();
                    // The anchor 0.5, 0.85 puts the map point 85% of the way down the icon, near
                    // its tip. The z-index keeps the marker above lower layers.
                    clickMarker = mMapView.getMap().addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_click_select))
                            .anchor(0.5f, 0.85f)
                            .position(locationInfo.point)
                            .zIndex(1.6f)
                            .visible(true));
                    driverView.onUpdateLocationInfo(locationInfo);
                }
                break;
            case 404:
                CToast.show(locationInfo.errorDescription);
                break;
            default:
                break;
        }
    }

    /**
     * Nulling the field after destroying the marker makes repeated calls harmless.
     */
    private void clearClickMarker(){
        if(clickMarker != null){
            MapUtil.onDestroyMarker(clickMarker);
            clickMarker = null;
        }
    }

    /**
     * Checks the network before the request, so offline taps get an immediate toast instead of a
     * failing search.
     */
    private void searchPoi(final Poi poi) {
        if (!NetUtils.isOpenNetWork(mContext)) {
            CToast.show(R.string.stander_network_avoid);
            return;
        }
        MirrorBaseModel.searchPoiItemById(mContext, poi)
                .subscribe(this::showPoiSearchResult);
    }

    /**
     * Same result handling as the route lookup, but success puts the selection marker on the POI
     * and opens its panel. A missing current location or missing coordinates leave nothing shown,
     * even though the room-destination marker may already have been cleared.
     */
    private void showPoiSearchResult(RxJavaNonNull<PoiItemSearchResult> result) throws Throwable {
        PoiItemSearchResult searchResult = result.get();
        if(searchResult != null){
            int code = searchResult.getCode();
            if(code == 1000){
                PoiItem poiInfo = searchResult.getPoiItem();
                if(poiInfo == null){
                    MToast.show(R.string.search_result_null);
                }else {
                    if(LocationProviderProxy.get().getCurrentLocation() != null){
                        if(imHelper != null){
                            imHelper.clearRoomDestinationMarker();
                        }
                        LatLonPoint latLonPoint = poiInfo.getLatLonPoint();
                        if(latLonPoint != null){
                            LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                            clearClickMarker();
                            clickMarker = mMapView.getMap().addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.general_icon_map_click_select))
                                    .anchor(0.5f, 0.85f)
                                    .position(latLng)
                                    .zIndex(1.6f)
                                    .visible(true));
                            driverView.onUpdatePoiItem(poiInfo);
                        }
                    }
                }
            }else {
                BaseSearchModel.toastSearchResult(mContext, code, "");
            }
        }
    }
    /**
     * A null point is reported with the network-unavailable message, as POI clicks are.
     */
    private void searchMapClick(final LatLng latLng){
        if(latLng != null){
            searchAddressByPoint(latLng);
        }else {
            CToast.show(R.string.stander_network_avoid);
        }
    }

    /**
     * 点击成员标记时显示对应用户列表
     */
    private boolean onMarkerClicked(Marker marker) {
        // Only a non-empty user list opens the dialog.
        if (imHelper != null) {
            List<IUser> users = imHelper.onMarkerClick(marker);
            if (users != null && !users.isEmpty()) {
                imHelper.showUsersDialog(users, page().value);
            }
        }
        // Returning true tells AMap the click was handled, so its default marker behavior does not
        // run.
        return true;
    }

    /**
     * The view owns where the guide is placed.
     */
    @Override
    public void onDisplayOfflineMapGuide(View imGuideView) {
        driverView.onDisplayOfflineMapGuide(imGuideView);
    }

    @Override
    public void onDismissOfflineMapGuide() {
        driverView.onDismissOfflineMapGuide();
    }

    /**
     * Opens the offline map page tagged with this page's value.
     */
    @Override
    public void onDisplayOfflineMapPage() {
        mMapView.getMapViewHelper().onAddOfflineMapFragment(page().value);
    }

    @Override
    public void onUpdateRoomMember(String roomId) {
        driverView.onUpdateRoomMember(roomId);
    }

    @Override
    public void onNoticeRemindShow(View noticeView) {
        driverView.onNoticeRemindShow(noticeView);
    }

    @Override
    public void onPrintScalePx(float scalePx, String[] km) {
        driverView.onPrintScalePx(scalePx, km);
    }

    /**
     * Stores the final zoom on the overlay so its own zoom state matches the map.
     */
    @Override
    public void onZoomOutFinish(float zoom) {
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().setMapZoom(zoom);
        }
    }

    @Override
    public void onZoomInFinish(float zoom) {
        if (mMapView.getFollowOverLay() != null) {
            mMapView.getFollowOverLay().setMapZoom(zoom);
        }
    }

    @Override
    public void onTrafficEnabled(boolean enable) {
        driverView.onTrafficEnabled(enable);
    }

    @Override
    public void onNoticeRemindHide() {
        driverView.onNoticeRemindHide();
    }

    /**
     * pendingMuteCheck is set in the constructor and cleared by the first update, so the muted
     * reminder appears at most once per driver. The first update with gMute true shows the toast,
     * and later updates only refresh the view.
     */
    @Override
    public void onUpdateGMute(boolean gMute, boolean owner) {
        if(pendingMuteCheck){
            pendingMuteCheck = false;
            if (gMute){
                CToast.show(R.string.first_into_map_check_im_mute);
            }
        }
        driverView.onUpdateGMute(gMute);
    }

    @Override
    public void onUpdateRoomid(String roomId) {
        driverView.onUpdateRoomId(roomId);
    }

    @Override
    public void onUpdateRoomName(String roomName) {
        driverView.onUpdateRoomName(roomName);
    }

    @Override
    public void onUpdateRoomMessage(ImMessage imMessage) {
        driverView.onUpdateRoomMessage(imHelper, imMessage);
    }

    @Override
    public void onUpdateMicrophoneState(int status) {
        driverView.onUpdateMicrophoneState(status);
    }

    /**
     * Refreshes the car-mode button after the view re-themes, since its look depends on the
     * current mode.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        driverView.onThemeChanged(theme);
        updateCarModeView();
    }

    /**
     * Voice zoom goes through the same preMapZoom check as the button.
     */
    @Override
    public void onSpeechMapZoomIn() {
        actionListener.onZoomInClick();
    }

    @Override
    public void onSpeechMapZoomOut() {
        actionListener.onZoomOutClick();
    }

    /**
     * Voice car-mode changes follow the same cycle as a button tap.
     */
    public void onSpeechCarModeClick(){
        actionListener.onCarModeClick();
    }

    @Override
    public void onCheckOwnerReqSpeakGuide() {

    }

    @Override
    public void onPreSeeAll() {

    }

    /***
     * 初始化监听事件
     */
    private void initActionListener() {
        // Attaching here, in the constructor, means the view's buttons work before the view is
        // added to the map.
        driverView.setActionListener(actionListener);
        checkPermission();
    }

    /**
     * 标记等待检查全局免打扰状态
     */
    private void markMuteCheckPending() {
        // Consumed by onUpdateGMute.
        pendingMuteCheck = true;
    }

    /**
     * 初始化未读消息数量
     */
    private void queryUnreadMessages() {
        // The room is read from ImDispatcher rather than imHelper, so this also runs during
        // construction, before imHelper is assigned.
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // The unread listener is registered when a room exists, at construction or on joining one.
        // onRemove unregisters it either way.
        if (room != null) {
            TextChatHelper instance = TextChatHelper.getInstance(mContext);
            instance.addUpdateListener(textChatListener);
            instance.queryNotRead(room.getId());
        }
    }

    /**
     * 记录操作并通知ImHelper
     */
    private void logAction(String action) {
        // Logged at error level under TAG whatever imHelper's state; only the talk-back refresh
        // needs imHelper.
        L.e(TAG, "--------getTalkBackData---------" + action);
        if (imHelper != null) {
            imHelper.getTalkBackData2CallBack(true);
        }
    }

    /**
     * 设置位置共享状态
     */
    private void setShareLocationEnabled(int status) {
        // Status 1 enables share-location icons and any other value disables them.
        if (imHelper != null) {
            imHelper.onDriverGetShareLocationUserIcon2Callback(status == 1);
        }
    }
}
