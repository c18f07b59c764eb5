package net.fennora.carman.common.base;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.view.Display;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.base.mirror.VirtualContext;
import net.fennora.carman.common.base.mirror.VirtualScreenRoot;
import net.fennora.carman.common.base.mirror.VirtualScreenRootManager;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

import org.json.JSONObject;

/**
 * Projection of the phone to the car: the mirror of the phone's screen (MediaProjection, status
 * 4) and the virtual screen the car shows (VirtualDisplay, status 3).
 */
public class MediaProjectService {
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
}
