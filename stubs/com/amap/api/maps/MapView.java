package com.amap.api.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the AMap map SDK's MapView (the renderer needs native libraries and OpenGL): a view
 * that draws nothing and turns its touches into the map's gestures.
 */
public class MapView extends View {
    /** The app whose map was made last: BitmapDescriptorFactory reads its resources. */
    public static volatile Context appContext;
    private final AMap map;

    public MapView(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        return true;
    }
}
