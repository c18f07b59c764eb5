package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for the AMap map SDK's Marker (the map renderer cannot be had here): a marker on one
 * map, until removed.
 */
public final class Marker {
    private final List<Marker> owner;
    private final MarkerOptions options;

    /** Made by the map, which keeps it in its list. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void remove() {
        owner.remove(this);
    }
}
