/*
 * Reports the navigation state under P2C_NAVI_STATUS. The destination fields are present only
 * while navigating.
 */
package net.fennora.carman.sdk_communication.P2C;

import android.content.Context;

import net.fennora.carman.navi.driver.bean.RouteSelectDriverData;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's navigation started (with its destination) or stopped, for the car.
 */
public class ECP_P2C_NAVI_STATUS extends P2CCommand {
    private final RouteSelectDriverData mRoute;

    /** A null route: navigation stopped. */
    public ECP_P2C_NAVI_STATUS(Context context, RouteSelectDriverData route) {
        super(context);
        mRoute = route;
    }

    @Override
    public int getCmd() {
        return PxcFrame.P2C_NAVI_STATUS;
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        // The flag comes from the route's presence alone. A stopped navigation sends just
        // {"navigating":false}.
        JSONObject json = new JSONObject().put("navigating", mRoute != null);
        if (mRoute != null) {
            // The destination is the route's end point, as lat and lon, with getAddress as its
            // name. getEnd() must not return null here.
            json.put("name", mRoute.getAddress()).put("lat", mRoute.getEnd().getLatitude()).put("lon", mRoute.getEnd().getLongitude());
        }
        return json;
    }
}
