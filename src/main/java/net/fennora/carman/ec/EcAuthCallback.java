package net.fennora.carman.ec;

import android.app.Activity;

/**
 * An unknown head unit asks to pair; the host answers with authAgree or authRefuse.
 */
public interface EcAuthCallback {
    void onVerifyAuth(Activity topActivity, String huName, String huid);
}
