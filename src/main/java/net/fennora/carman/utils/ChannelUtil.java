/*
 * Compares the build's channel meta-data with fixed channel names. Each is*Channel call reads the
 * manifest again through the package manager; nothing is cached.
 */
package net.fennora.carman.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import net.fennora.carman.common.base.MainApplication;

/**
 * The build's distribution channel, from the manifest's meta-data "CHANNEL" ("" without one).
 */
public class ChannelUtil {
    private static String getChannel() {
        try {
            MainApplication app = MainApplication.getInstance();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // When meta-data exists but has no CHANNEL key, String.valueOf gives "null", which
            // matches none of the channel names, so every check returns false.
            return meta == null ? "" : String.valueOf(meta.get("CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isYQHQ02Channel() {
        return "YQHQ02".equals(getChannel());
    }

    public static boolean isYF08Channel() {
        return "YF08".equals(getChannel());
    }

    public static boolean isJSBD30Channel() {
        return "JSBD30".equals(getChannel());
    }

    public static boolean isJSBD28Channel() {
        return "JSBD28".equals(getChannel());
    }
}
