/*
 * A mutable app record filled through setters. toString joins every field, including the inherited
 * car page, into one log line, so a placeholder prints as AppInfo{blank, ...}. The landscape flag,
 * the version fields and the user id have setters only, and within this class they are read only
 * by toString.
 */
package net.fennora.carman.thirdapp.entity;

/**
 * A third-party app ("blank" as package marks a placeholder entry).
 */
public class AppInfo extends AppBaseEntity {
    /**
     * Must be non-null for any entry in the app list, because AppInfoManager.getAppInfo calls
     * equals on it.
     */
    private String package_name;
    private String name;
    private int is_landscape_srceen;
    private int versionCode;
    private String versionName;
    private String userId;

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIs_landscape_srceen(int landscape) {
        this.is_landscape_srceen = landscape;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "AppInfo{" + package_name + ", " + name + ", v" + versionName + "(" + versionCode + "), landscape="
                + is_landscape_srceen + ", user=" + userId + ", page=" + ecp_app_page + "}";
    }
}
