package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

/**
 * Stand-in for the AMap map SDK's Projection (the map renderer cannot be had here): screen pixels
 * to coordinates and back, Web Mercator with 256-pixel tiles, north up, the camera target at the
 * map's centre point.
 */
public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(map.getCameraPosition().zoom);
        LatLng target = map.getCameraPosition().target;
        double x = worldX(target.longitude, size) + point.x - map.centerX();
        double y = worldY(target.latitude, size) + point.y - map.centerY();
        double lon = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lon);
    }

    public Point toScreenLocation(LatLng latLng) {
        double size = worldSize(map.getCameraPosition().zoom);
        LatLng target = map.getCameraPosition().target;
        double x = worldX(latLng.longitude, size) - worldX(target.longitude, size) + map.centerX();
        double y = worldY(latLng.latitude, size) - worldY(target.latitude, size) + map.centerY();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    private static double worldX(double lon, double size) {
        return (lon + 180) / 360 * size;
    }

    private static double worldY(double lat, double size) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size;
    }
}
