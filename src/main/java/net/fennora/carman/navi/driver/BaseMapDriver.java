/*
 * Base for the pages NewMapView shows one at a time over its map. NewMapView builds a page, calls
 * addSelfToMapView with the shared DriverData, then onThemeChanged, feeds it events and finally
 * calls onRemove. Here each event hook does nothing, back is unhandled, every gesture corner
 * reports not consumed, and speech zoom steps the camera. Subclasses override only what their page
 * shows.
 */
package net.fennora.carman.navi.driver;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.amap.api.navi.model.AMapNaviLocation;

import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.field.Page;
import net.fennora.carman.im.bean.IUser;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.helper.ImHelper;
import net.fennora.carman.navi.helper.bean.ImMessage;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

/**
 * One page of the phone's map (NewMapView shows one at a time): built for the map, added with the
 * shared DriverData (addSelfToMapView), told of the map's and the host's events, removed
 * (onRemove). Its type is the id replaceDriver and the origin stack use.
 */
public abstract class BaseMapDriver {
    /**
     * The concrete subclass's simple name, so log lines name the actual page.
     */
    protected final String TAG;
    protected final NewMapView mMapView;
    /**
     * The map view's context; performBack casts it to BaseActivity, so the map must live in one.
     */
    protected final Context mContext;
    /**
     * Null until addSelfToMapView. NewMapView hands this same object to the origin page on back,
     * so changes to it survive page switches.
     */
    protected DriverData mDriverData;

    public BaseMapDriver(NewMapView mapView) {
        mMapView = mapView;
        mContext = mapView.getContext();
        TAG = getClass().getSimpleName();
    }

    /**
     * Must be a type NewMapView.create builds (1, 2, 3, 5, 8, 9 or 11). Any other type popped from
     * the origin stack makes back leave the map.
     */
    public abstract int type();

    public abstract Page page();

    /**
     * An override that skips super leaves mDriverData null. NewMapView.onBackPressed then pops -1
     * and returns false, so the host goes back.
     */
    public void addSelfToMapView(DriverData data) {
        mDriverData = data;
        L.d(TAG, "show, order " + (data == null ? "-" : data.getOrderId()));
    }

    public DriverData getDriverData() {
        return mDriverData;
    }

    public NewMapView getMapView() {
        return mMapView;
    }

    /**
     * NewMapView calls this before adding the next page and when the host is destroyed. Here it
     * only logs.
     */
    public void onRemove() {
        L.d(TAG, "remove");
    }

    public void onThemeChanged(Theme theme) {
    }

    public void onPxcConnectChanged() {
    }

    public void onEasyConnect(boolean connected) {
    }

    /** True when this page handled back itself. */
    public boolean onBackPressed() {
        // Returning false makes NewMapView pop the origin from the DriverData and show that page.
        return false;
    }

    /** Back from this page: to the page it was opened from, else out of the map. */
    protected void performBack() {
        ((BaseActivity) mContext).onBackPressed();
    }

    /** Asks for the location permission when it is not held. */
    protected void checkPermission() {
        // Only fine location is checked.
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionCheck.startCheckPermission(PermissionCheck.TYPE_LOCATION);
        }
    }

    /**
     * The base only logs the event and its value.
     */
    protected void onStatusAction(String event, String value) {
        L.d(TAG, "action " + event + ": " + value);
    }

    /**
     * One helper per map view, shared by every page and released in NewMapView.onDestroy.
     */
    protected ImHelper getImHelper() {
        return mMapView.getImHelper();
    }

    /**
     * The base has no fix of its own and returns null.
     */
    public AMapNaviLocation getCurrentLocation() {
        return null;
    }

    /**
     * Every corner and center check here returns false, whatever the finger count.
     */
    public boolean isConsumeCenter(int finger) {
        return false;
    }

    public boolean isConsumeLeftUp(int finger) {
        return false;
    }

    public boolean isConsumeRightUp(int finger) {
        return false;
    }

    public boolean isConsumeLeftDown(int finger) {
        return false;
    }

    public boolean isConsumeRightDown(int finger) {
        return false;
    }

    /**
     * Speech zoom moves the camera one level with no animation.
     */
    public void onSpeechMapZoomIn() {
        mMapView.zoomIn();
    }

    public void onSpeechMapZoomOut() {
        mMapView.zoomOut();
    }

    /**
     * NewMapView has already switched the map's traffic layer before calling this.
     */
    public void onTrafficEnabled(boolean enabled) {
    }

    public void onChangeRoomDestinationSuccess() {
    }

    /**
     * The failure type is passed through unread here.
     */
    public void onChangeRoomDestinationFailure(int type) {
    }

    // The host's, the map's and the talkie rooms' events: each page takes those it shows.
    public void onLbsLocationSuccess(LocationInfo info) { }
    public void onHomeActivityResume() { }
    public void onHomeActivityPause() { }
    public void onTopFragmentPop(int level, String fragmentName) { }
    public void onDisplayOfflineMapGuide(View view) { }
    public void onDismissOfflineMapGuide() { }
    public void onDisplayOfflineMapPage() { }
    public void onNoticeRemindShow(View view) { }
    public void onNoticeRemindHide() { }
    public void onPrintScalePx(float scalePx, String[] scale) { }
    public void onZoomOutFinish(float zoom) { }
    public void onZoomInFinish(float zoom) { }
    public void onUserListResp() { }
    public void onJoinRoomResp() { }
    public void onSelfOnline(int type) { }
    public void onSelfOffline(boolean kicked) { }
    public void onSelfKickedNtf() { }
    public void onCheckRoomDestinationVisibility(boolean visible) { }
    public void onJoinRoom(boolean joined) { }
    public void onNoJoinRoom() { }
    public void onNoImAction() { }
    public void onNoLogin() { }
    public void onPlayImStart(String roomId) { }
    public void onPlayImEnd() { }
    public void onRoomLocationSharingChange(boolean sharing) { }
    public void onUpdateRoomMember(String roomId) { }
    public void onUpdateGMute(boolean gMute, boolean owner) { }
    public void onUpdateRoomid(String roomId) { }
    public void onUpdateRoomName(String name) { }
    public void onUpdateMicrophoneState(int state) { }
    public void onCheckOwnerReqSpeakGuide() { }
    public void onPreSeeAll() { }
    public void onUserInfoResp(IUser user) { }
    public void onUpdateRoomMessage(ImMessage message) { }
}
