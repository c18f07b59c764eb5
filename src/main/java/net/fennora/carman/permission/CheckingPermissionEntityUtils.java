/*
 * Maps a type number to the object that checks and asks for it, so callers need not know which
 * subclass a type uses.
 */
package net.fennora.carman.permission;

import android.content.Context;

import net.fennora.carman.utils.PermissionCheck;

/**
 * The checking entity of a permission type (PermissionCheck.TYPE_*).
 */
public class CheckingPermissionEntityUtils {

    public static CheckingPermission getCheckingPermissionFromType(Context context, int type) {
        switch (type) {
            case PermissionCheck.TYPE_FLOAT_WINDOW:
                return new CheckingFloatWindowPermission(context);
            case PermissionCheck.TYPE_CAST_SCREEN:
                return new CheckingCastScreenPermission(context);
            // Every other type, unknown ones included, gets the base class, which asks for
            // PermissionCheck.getRequestPermissions(type).
            default:
                return new CheckingPermission(context, type);
        }
    }
}
