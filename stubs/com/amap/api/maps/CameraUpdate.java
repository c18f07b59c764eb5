package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

/**
 * Stand-in for the AMap map SDK's CameraUpdate (the map renderer cannot be had here): a change of
 * the camera, made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    final UnaryOperator<CameraPosition> change;

    CameraUpdate(UnaryOperator<CameraPosition> change) {
        this.change = change;
    }
}
