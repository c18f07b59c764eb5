package net.fennora.carman;

import net.fennora.carman.utils.L;

/**
 * The app's analytics: events and page times go to the log (there is no analytics service).
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onAction(String eventId, String value) {
        L.d(TAG, "action " + eventId + ": " + value);
    }

    public static void onPageStart(String page) {
        L.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        L.d(TAG, "page end " + page);
    }
}
