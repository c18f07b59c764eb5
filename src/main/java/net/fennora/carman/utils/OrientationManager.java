/*
 * Answers size, ratio and shape questions about the mirrored car screen from the client-info JSON
 * held by the car link, reading it again on every call through one shared instance. Width and
 * height fall back to the phone's display metrics each on its own whenever the car's value is
 * missing, zero or negative; screen type and circle then read as 0 and false.
 */
package net.fennora.carman.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.sdk_communication.PXCService;

import org.json.JSONObject;

/**
 * The geometry of the car's screen the phone draws for (the mirror), from the car's client info;
 * the phone's screen until a car has told its size.
 */
public class OrientationManager {
    public static final int SCREEN_TYPE_SQUARE = 4;
    private static final OrientationManager INSTANCE = new OrientationManager();

    public static OrientationManager get() {
        return INSTANCE;
    }

    private static JSONObject info() {
        return PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo();
    }

    public int getMirrorWidth() {
        // optInt yields 0 for a missing or non-numeric key, which the positive check turns into
        // the phone fallback.
        int width = info().optInt("screenWidth");
        return width > 0 ? width : phoneMetrics().widthPixels;
    }

    public int getMirrorHeight() {
        int height = info().optInt("screenHeight");
        return height > 0 ? height : phoneMetrics().heightPixels;
    }

    public float getMirrorRatio() {
        // E.g. a 1920×720 car screen gives about 2.67. Both sides are read separately, so a car
        // reporting only its width is divided by the phone's height.
        return (float) getMirrorWidth() / getMirrorHeight();
    }

    /** 4 is a square screen. */
    public int getMirrorScreenType() {
        return info().optInt("screenType");
    }

    public static boolean isScreenCircle() {
        return info().optBoolean("screenCircle");
    }

    public boolean isLand(Context ctx) {
        // Uses the given context's configuration, so it tells the phone's own orientation, not the
        // car's.
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static DisplayMetrics phoneMetrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }
}
