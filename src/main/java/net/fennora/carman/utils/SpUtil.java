package net.fennora.carman.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's SharedPreferences helpers; keys as the callers spell them.
 */
public class SpUtil {
    private static final String SP_NAME = "fennora_sp";
    /** The current city's code (as the search service spells it, e.g. "027"). */
    public static final String KEY_CITY_CODE = "sp_city_code";
    /** The talkie user's id, set when they sign in. */
    public static final String KEY_IM_USER_ID = "im_user_id";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    /** The saved current city code, empty when none is known. */
    public static String getCityCode(Context context) {
        return sp(context).getString(KEY_CITY_CODE, "");
    }

    /** Signed in to the talkie. */
    public static boolean isOnLogin(Context context) {
        return sp(context).getString(KEY_IM_USER_ID, null) != null;
    }
}
