package net.fennora.carman.navi.presenter;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import net.fennora.carman.navi.R;

/**
 * The car on the follow map: its marker at the last fix, and while locked the camera follows it,
 * heading up (the car's bearing) or north up. Paused, the car leaves the map until it is drawn
 * again.
 */
public class FollowOverlayManager {
    private final AMap map;
    private Marker car;
    private LatLng position;
    private float bearing;
    private boolean carLock = true;
    private boolean headUp;
    private float zoom = -1;

    public FollowOverlayManager(AMap map) {
        this.map = map;
    }

    public boolean isCarLock() {
        return carLock;
    }

    /** Locking brings the camera back to the car. */
    public void setCarLock(boolean lock) {
        carLock = lock;
        follow();
    }

    public boolean isHeadUp() {
        return headUp;
    }

    public void setHeadUp() {
        headUp = true;
        follow();
    }

    public void setNorthUp() {
        headUp = false;
        follow();
    }

    /**
     * Before a zoom: while locked the camera is put back on the car first, and the zoom should
     * wait for that (true); unlocked it can zoom at once (false).
     */
    public boolean preMapZoom() {
        if (!carLock || position == null) return false;
        follow();
        return true;
    }

    public void drawCarOverlay(double lat, double lon, float bearing) {
        position = new LatLng(lat, lon);
        this.bearing = bearing;
        if (car != null) car.remove();
        car = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.navi_icon_follow_car))
                .anchor(0.5f, 0.5f).position(position).zIndex(2f).visible(true));
        follow();
    }

    /** Paused, the car marker goes (until the next fix); resumed, it is drawn at the last fix. */
    public void pauseOverLay(boolean pause) {
        if (!pause) {
            if (position != null) drawCarOverlay(position.latitude, position.longitude, bearing);
        } else if (car != null) {
            car.remove();
            car = null;
        }
    }

    /** The zoom the camera keeps when it follows. */
    public void setMapZoom(float zoom) {
        this.zoom = zoom;
    }

    public LatLng getCarPosition() {
        return car == null ? null : position;
    }

    private void follow() {
        if (!carLock || position == null) return;
        map.moveCamera(zoom > 0 ? CameraUpdateFactory.newLatLngZoom(position, zoom) : CameraUpdateFactory.newLatLng(position));
        map.moveCamera(CameraUpdateFactory.changeBearing(headUp ? bearing : 0f));
    }
}
