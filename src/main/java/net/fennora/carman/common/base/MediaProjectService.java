package net.fennora.carman.common.base;

/**
 * Projection of the phone to the car: the mirror of the phone's screen (MediaProjection, status
 * 4) and the virtual screen the car shows (VirtualDisplay, status 3).
 */
public class MediaProjectService {
    private static final MediaProjectService INSTANCE = new MediaProjectService();

    public static MediaProjectService getInstance() {
        return INSTANCE;
    }
}
