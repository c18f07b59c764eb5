package net.fennora.carman.utils;

import android.content.Context;
import android.os.Process;

/**
 * The phone's account (the Android user) the app runs as.
 */
public class Accounts {
    private static final int PER_USER_RANGE = 100000;

    /** The id of the Android user running the app, e.g. "0". */
    public static String getUserId(Context context) {
        return String.valueOf(Process.myUid() / PER_USER_RANGE);
    }
}
