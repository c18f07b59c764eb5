package net.fennora.carman.common.base.mirror;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.utils.L;

/**
 * Makes dialogs (classes with a Context constructor) for the car's virtual screen or the phone.
 */
public class DialogFactory {
    /** A dialog on the car's virtual screen, or null while the car shows none. */
    public static <T> T createDialog(Class<T> type) {
        Context context = VirtualContext.getVirtualContext(MediaProjectService.getInstance().getDefaultDisplayId());
        if (context == null) return null;
        T dialog = newDialog(type, context);
        if (dialog instanceof Dialog) {
            // A window of the app's own virtual display, as its Presentation is.
            ((Dialog) dialog).getWindow().setType(WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION);
        }
        return dialog;
    }

    /** A dialog over the app's top activity, or null when none is alive. */
    public static <T> T createPhoneDialog(Class<T> type) {
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        return top == null ? null : newDialog(type, top);
    }

    private static <T> T newDialog(Class<T> type, Context context) {
        try {
            return type.getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            L.e("DialogFactory", e);
            return null;
        }
    }
}
