package net.fennora.carman.ec.twinspace;

/**
 * One app of the twin-space list.
 */
public class TwinSpaceApp {
    /** type bit: the app is installed through the phone's app market */
    public static final int TYPE_MARKET = 0x4000;

    private final String packageName;
    private final String appName;
    private final int type;
    private volatile TwinSpaceAppStatus status;
    private volatile int progress;
    private volatile Throwable error;

    public TwinSpaceApp(String packageName, String appName, int type, TwinSpaceAppStatus status) {
        this.packageName = packageName;
        this.appName = appName;
        this.type = type;
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public int getType() {
        return type;
    }

    public TwinSpaceAppStatus getStatus() {
        return status;
    }

    void setStatus(TwinSpaceAppStatus status) {
        this.status = status;
    }

    /** Download progress in percent while DOWNLOADING or PAUSED. */
    public int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    /** Why the last download failed, or null. */
    public Throwable getError() {
        return error;
    }

    void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "TwinSpaceApp{" + packageName + ", " + appName + ", type=" + type + ", " + status + ", " + progress + "%}";
    }
}
