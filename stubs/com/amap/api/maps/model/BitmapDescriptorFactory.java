package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.MapView;

/**
 * Stand-in for the AMap map SDK's BitmapDescriptorFactory (the map renderer cannot be had here):
 * decodes a raster resource of the app whose map was created; null before any map or for a
 * resource that is not a raster image.
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        if (MapView.appContext == null) return null;
        Bitmap bitmap = BitmapFactory.decodeResource(MapView.appContext.getResources(), resId);
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }
}
