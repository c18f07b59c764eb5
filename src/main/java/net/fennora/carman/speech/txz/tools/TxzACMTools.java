/*
 * Runs voice commands on the phone through a lazily built singleton that holds only the
 * application context. doAction matches the exact command text and, for the settings command,
 * starts the system Settings screen, logging rather than throwing when no activity handles it.
 * getStatFriendlyName gives this handler's label.
 */
package net.fennora.carman.speech.txz.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import net.fennora.carman.utils.L;

/**
 * Voice actions on the phone itself.
 */
public class TxzACMTools {
    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile TxzACMTools sInstance;
    private final Context context;

    private TxzACMTools(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TxzACMTools getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TxzACMTools.class) {
                if (sInstance == null) sInstance = new TxzACMTools(context);
            }
        }
        return sInstance;
    }

    /** "打开设置" opens the phone's settings; other commands are not known. */
    public void doAction(String command) {
        if (!"打开设置".equals(command)) {
            L.d("TxzACMTools", "unknown action " + command);
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context rather than from an Activity.
            context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            L.e("TxzACMTools", e);
        }
    }

    public String getStatFriendlyName() {
        return "手机设置";
    }
}
