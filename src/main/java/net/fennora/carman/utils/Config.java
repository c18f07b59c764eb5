package net.fennora.carman.utils;

/**
 * The product this build is made for: the library as an SDK inside a host app (this app), not
 * the LHU or Ford product lines; no virtual launcher for the twin space; the ADB guide verified.
 */
public class Config {
    public static boolean isSdk() {
        return true;
    }

    public static boolean isLHU() {
        return false;
    }

    public static boolean isFord() {
        return false;
    }

    public static boolean supportVirtualLauncher() {
        return false;
    }

    public static boolean supportVerifyADB() {
        return true;
    }
}
