/*
 * Reports whether QQ Music can be launched on this device, through one lazily built shared
 * instance that keeps only the application context.
 */
package net.fennora.carman.music.qq;

import android.content.Context;

/**
 * QQ Music on this phone: the home offers it while the app is installed.
 */
public class QQMusicApi {
    public static final String PACKAGE = "com.tencent.qqmusic";
    private static volatile QQMusicApi sInstance;
    private final Context context;

    private QQMusicApi(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static QQMusicApi getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (QQMusicApi.class) {
                if (sInstance == null) sInstance = new QQMusicApi(ctx);
            }
        }
        return sInstance;
    }

    public boolean supportQQMusic() {
        // A null launch intent means the package is absent or has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(PACKAGE) != null;
    }
}
