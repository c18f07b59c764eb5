package net.fennora.carman.common.httpapi.response;

import android.content.Context;

import org.json.JSONObject;

/**
 * The per-customer configuration from the config server; a field the JSON lacks keeps its
 * default (no banners, navigation, browser and weather on, the plain home layout).
 */
public class CustomMadeResponse {
    /** The home layout style of the polymerized (second) home. */
    public static final int HOME_STYLE_POLYMERIZE_2 = 1006;
    private final boolean showTopBanner;
    private final boolean showSubTopBanner;
    private final boolean supportNavi;
    private final boolean supportBrowse;
    private final boolean supportWeather;
    private final int homeStyle;

    public CustomMadeResponse(JSONObject json) {
        showTopBanner = json.optBoolean("showTopBanner", false);
        showSubTopBanner = json.optBoolean("showSubTopBanner", false);
        supportNavi = json.optBoolean("supportNavi", true);
        supportBrowse = json.optBoolean("supportBrowse", true);
        supportWeather = json.optBoolean("supportWeather", true);
        homeStyle = json.optInt("homeStyle");
    }

    public boolean showTopBanner() {
        return showTopBanner;
    }

    public boolean showSubTopBanner() {
        return showSubTopBanner;
    }

    public boolean supportNavi() {
        return supportNavi;
    }

    public boolean supportBrowse() {
        return supportBrowse;
    }

    public boolean supportWeather() {
        return supportWeather;
    }

    /** The home on this context's screen uses the polymerized layout (one style for all screens). */
    public boolean isPolymerize2(Context ctx) {
        return homeStyle == HOME_STYLE_POLYMERIZE_2;
    }
}
