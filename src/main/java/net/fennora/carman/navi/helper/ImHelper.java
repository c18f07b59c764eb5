package net.fennora.carman.navi.helper;

import net.fennora.carman.navi.model.LocationInfo;

/**
 * The talkie rooms of a map (NewMapView.getImHelper; none while the map has no talkie side). The
 * result of setting a room's destination comes back through the map's current driver
 * (onChangeRoomDestinationSuccess / Failure).
 */
public abstract class ImHelper {
    /** Sets the room's destination to the location. */
    public abstract void setRoomEndLocation(LocationInfo location, String roomId);
}
