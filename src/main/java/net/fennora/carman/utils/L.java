package net.fennora.carman.utils;

import android.util.Log;

/**
 * The library's logger over android.util.Log; {@link #setPrintLog} switches it on and off.
 */
public class L {
    private static boolean sPrintLog = true;

    public static void setPrintLog(boolean print) {
        sPrintLog = print;
    }

    public static void d(String tag, String msg) {
        if (sPrintLog) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sPrintLog) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (sPrintLog) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        if (sPrintLog) Log.e(tag, String.valueOf(t), t);
    }

    /** Print: a debug line. */
    public static void p(String tag, String msg) {
        d(tag, msg);
    }

    /** Print with the calling method's place. */
    public static void ps(String tag, String msg) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        d(tag, (st.length > 3 ? st[3].getMethodName() + ": " : "") + msg);
    }
}
