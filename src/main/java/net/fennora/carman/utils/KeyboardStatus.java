/*
 * Hides the soft keyboard for the Activity found under a possibly wrapped context, and does
 * nothing when no Activity is found.
 */
package net.fennora.carman.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard.
 */
public class KeyboardStatus {

    /** Hides the keyboard of the context's activity window (the focused view's, else the window's). */
    public static void hideKeyboard(Context context) {
        Context c = context;
        // Unwraps ContextWrapper layers, for example a themed wrapper around an activity, until an
        // Activity turns up or the chain ends.
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (!(c instanceof Activity)) return;
        Activity activity = (Activity) c;
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still names the activity window,
        // which is what hideSoftInputFromWindow needs.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
