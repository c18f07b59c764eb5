package net.fennora.carman.common.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.mirror.VirtualContext;
import net.fennora.carman.common.base.mirror.VirtualScreenRoot;
import net.fennora.carman.common.base.mirror.VirtualScreenRootManager;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

import org.json.JSONObject;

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

    // ---- the car screen: a virtual display of the car's size (status 3) ----

    private volatile VirtualDisplay mVirtualDisplay;
    private ImageReader mScreenReader;

    /** The id of the car's virtual display, or Display.INVALID_DISPLAY while the car shows none. */
    public int getDefaultDisplayId() {
        VirtualDisplay display = mVirtualDisplay;
        return display == null ? Display.INVALID_DISPLAY : display.getDisplay().getDisplayId();
    }

    /**
     * Main thread. Creates the virtual display at the size in the car's client info, its context
     * and root, and tells the head unit and the host: status 3. The image reader's surface stands
     * for the video encoder's input.
     */
    public void startVirtualScreen(Context context, JSONObject clientInfo) {
        if (mVirtualDisplay != null) return;
        int width = clientInfo.optInt("screenWidth");
        int height = clientInfo.optInt("screenHeight");
        int dpi = clientInfo.optInt("densityDpi", 160);
        if (width <= 0 || height <= 0) {
            L.e("MediaProjectService", "no car screen size: " + clientInfo);
            return;
        }
        mScreenReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        VirtualDisplay virtualDisplay = context.getSystemService(DisplayManager.class).createVirtualDisplay(
                "carman-car-screen", width, height, dpi, mScreenReader.getSurface(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
        Display display = virtualDisplay.getDisplay();
        L.d("MediaProjectService", "virtual screen " + display.getDisplayId() + ": " + width + "x" + height);
        VirtualScreenRoot root = new VirtualScreenRoot(VirtualContext.create(display), display);
        VirtualScreenRootManager.get().addVirtualScreenRoot(display.getDisplayId(), root);
        root.show();
        mVirtualDisplay = virtualDisplay;
        PXCService service = PXCService.getInstance(context);
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> service.setEcStatus(3));
    }

    /** Main thread. Drops the virtual screen: its root and context first, then the display. */
    public void releaseVirtualScreen() {
        VirtualDisplay virtualDisplay = mVirtualDisplay;
        if (virtualDisplay == null) return;
        mVirtualDisplay = null;
        ImageReader reader = mScreenReader;
        mScreenReader = null;
        VirtualScreenRootManager.get().release(virtualDisplay.getDisplay().getDisplayId());
        CBThreadPoolExecutor.runOnMainThread(() -> {
            virtualDisplay.release();
            reader.close();
        });
    }
    // ---- end of the car screen ----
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

    // ---- apps opened for the car ----

    private volatile boolean mTrueMirror;

    /** True while the car is to show the phone's own screen (an app opened for it). */
    public boolean isTrueMirror() {
        return mTrueMirror;
    }

    public void setTrueMirror(boolean trueMirror) {
        L.d(TAG, "true mirror " + trueMirror);
        mTrueMirror = trueMirror;
    }

    /** The car's control mode over the phone's screen (client info "controlType"), 0 for none. */
    public int getControlType() {
        PXCForCar car = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        return car.isConnecting() ? car.getClientInfo().optInt("controlType") : 0;
    }

    /** The app may capture other apps into its own displays (a system permission). */
    public boolean canUseSystemVirtualDisplay() {
        return MainApplication.getInstance().checkSelfPermission("android.permission.CAPTURE_VIDEO_OUTPUT") == PackageManager.PERMISSION_GRANTED;
    }

    /** A screen-capture grant is held, so the phone's own screen can go to the car. */
    public boolean canUseTrueMirror() {
        return isProjectionConnected();
    }

    /** The car receives the phone's picture (the mirror or the virtual screen). */
    public static boolean isDataReceiving() {
        return INSTANCE.isProjectionConnected() || INSTANCE.getDefaultDisplayId() != Display.INVALID_DISPLAY;
    }
}
