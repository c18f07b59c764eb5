package net.fennora.carman.common.base;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * Projection of the phone to the car: the mirror of the phone's screen (MediaProjection, status
 * 4) and the virtual screen the car shows (VirtualDisplay, status 3).
 */
public class MediaProjectService {
    private static final String TAG = "MediaProjectService";
    private static final MediaProjectService INSTANCE = new MediaProjectService();

    public static MediaProjectService getInstance() {
        return INSTANCE;
    }

    // ---- mirror: the MediaProjection of the screen-capture consent, status 4 while held ----

    private static final int STATUS_MIRROR = 4;
    private MediaProjection mMediaProjection;
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            L.d(TAG, "projection stopped by the system");
            stopMirror();
        }
    };

    /**
     * Starts the mirror with the consent's result while the car is linked: holds the projection
     * and sets status 4. False when the link is down or the result gives no projection.
     */
    public boolean startMirror(int resultCode, Intent data) {
        Context ctx = MainApplication.getInstance();
        PXCService service = PXCService.getInstance(ctx);
        if (!service.getPXCForCar().isConnecting()) {
            L.d(TAG, "startMirror: not linked");
            return false;
        }
        MediaProjection projection = null;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager != null) projection = manager.getMediaProjection(resultCode, data);
        } catch (RuntimeException e) {
            // e.g. SecurityException: the system wants a mediaProjection foreground service
            L.e(TAG, e);
        }
        if (projection == null) {
            L.d(TAG, "startMirror: no projection for result " + resultCode);
            return false;
        }
        stopMirror();
        synchronized (this) {
            mMediaProjection = projection;
        }
        projection.registerCallback(mProjectionCallback, new Handler(Looper.getMainLooper()));
        L.d(TAG, "mirror started");
        service.setEcStatus(STATUS_MIRROR);
        return true;
    }

    /** True while the mirror holds a projection. */
    public synchronized boolean isProjectionConnected() {
        return mMediaProjection != null;
    }

    /** Ends the mirror: the projection is released and status 4 goes back to 1. */
    public void stopMirror() {
        MediaProjection projection;
        synchronized (this) {
            projection = mMediaProjection;
            mMediaProjection = null;
        }
        if (projection == null) return;
        L.d(TAG, "mirror stopped");
        projection.unregisterCallback(mProjectionCallback);
        projection.stop();
        PXCService service = PXCService.getInstance(MainApplication.getInstance());
        if (service.getPXCForCar().getStatus() == STATUS_MIRROR) service.setEcStatus(PXCForCar.STATUS_CONNECTED);
    }
}
