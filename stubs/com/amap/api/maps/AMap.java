/*
 * Keeps the camera, markers and listeners in fields and replays the MotionEvents its MapView
 * passes to onTouch as camera, marker, POI, map and long-click callbacks. Unlike the AMap SDK,
 * which renders the map and reports taps on its base map's own place labels, nothing is drawn
 * here. POI clicks are found by projecting each place in LocalSearch's data file onto the screen,
 * so when that file cannot be read, no POI click comes and the tap becomes a map click.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Poi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import amapsearch.LocalSearch;

/**
 * Stand-in for the AMap map SDK's AMap (the renderer needs native libraries and OpenGL): keeps the
 * camera, the markers, the traffic switch and the listeners, and plays the gestures its MapView
 * gets: a drag pans the camera (camera change, then change-finish on release), a tap hits the top
 * marker, else the nearest place of the search stand-in's data within 30 px (POI click), else the map
 * (map click); a press of 500 ms or more is a long click. Draws nothing.
 */
public final class AMap {
    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnPOIClickListener {
        void onPOIClick(Poi poi);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final int HIT_PX = 30;
    private static final int SLOP_PX = 8;
    private static final long LONG_PRESS_MS = 500;
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private int centerX = -1;
    private int centerY = -1;
    private boolean traffic;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private OnMapTouchListener touchListener;
    private OnCameraChangeListener cameraListener;
    private OnPOIClickListener poiListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnMarkerClickListener markerListener;

    AMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once; the camera listener hears the change and its finish. */
    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(camera);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** The screen point where the camera target is drawn (the view's centre until set). */
    public void setPointToCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    int centerX() {
        return centerX >= 0 ? centerX : view.getWidth() / 2;
    }

    int centerY() {
        return centerY >= 0 ? centerY : view.getHeight() / 2;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        cameraListener = l;
    }

    public void setOnPOIClickListener(OnPOIClickListener l) {
        poiListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        longClickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerListener = l;
    }

    void onTouch(MotionEvent e) {
        if (touchListener != null) touchListener.onTouch(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > SLOP_PX) dragging = true;
                if (dragging) {
                    camera = new CameraPosition(getProjection().fromScreenLocation(new Point(
                            Math.round(centerX() - (e.getX() - lastX)), Math.round(centerY() - (e.getY() - lastY)))),
                            camera.zoom, camera.tilt, camera.bearing);
                    lastX = e.getX();
                    lastY = e.getY();
                    if (cameraListener != null) cameraListener.onCameraChange(camera);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (cameraListener != null) cameraListener.onCameraChangeFinish(camera);
                } else {
                    tap(e.getX(), e.getY(), e.getEventTime() - e.getDownTime() >= LONG_PRESS_MS);
                }
                break;
        }
    }

    private void tap(float x, float y, boolean longPress) {
        Projection projection = getProjection();
        LatLng at = projection.fromScreenLocation(new Point(Math.round(x), Math.round(y)));
        if (longPress) {
            if (longClickListener != null) longClickListener.onMapLongClick(at);
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.isVisible() && near(projection.toScreenLocation(m.getPosition()), x, y)) {
                if (markerListener != null && markerListener.onMarkerClick(m)) return;
                break;
            }
        }
        if (poiListener != null) {
            LocalSearch.Poi hit = null;
            double best = HIT_PX;
            try {
                for (LocalSearch.Poi p : LocalSearch.pois()) {
                    if (!p.hasPoint()) continue;
                    Point s = projection.toScreenLocation(new LatLng(p.lat, p.lon));
                    double d = Math.hypot(s.x - x, s.y - y);
                    if (d <= best) {
                        best = d;
                        hit = p;
                    }
                }
            } catch (IOException ignored) {
                // no data: no place is drawn
            }
            if (hit != null) {
                poiListener.onPOIClick(new Poi(hit.name, new LatLng(hit.lat, hit.lon), hit.id));
                return;
            }
        }
        if (clickListener != null) clickListener.onMapClick(at);
    }

    private static boolean near(Point p, float x, float y) {
        return Math.hypot(p.x - x, p.y - y) <= HIT_PX;
    }
}
