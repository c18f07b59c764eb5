package net.fennora.carman.ec;

/**
 * Hands ProjectionPermissionFragment's outcomes to the facade, so the fragment needs no
 * reference to EcManager.
 */
class ReflectUtil {

    /** The screen-capture consent was answered: to the host's EcActionCallback. */
    static void onHandleMediaProjectionPermission(boolean granted) {
        EcManager.getManager().dispatchAction(callback -> callback.onHandleMediaProjectionPermission(granted));
    }
}
