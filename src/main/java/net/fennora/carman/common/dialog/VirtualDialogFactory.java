package net.fennora.carman.common.dialog;

import net.fennora.carman.common.base.mirror.DialogFactory;

/**
 * A dialog on the screen in use: over the app's top activity (on the phone or on the car's virtual
 * display), else on the car's virtual screen; null when neither is there.
 */
public class VirtualDialogFactory {
    public static <T> T create(Class<T> type) {
        T dialog = DialogFactory.createPhoneDialog(type);
        return dialog != null ? dialog : DialogFactory.createDialog(type);
    }
}
