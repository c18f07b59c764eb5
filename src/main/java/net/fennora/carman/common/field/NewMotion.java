package net.fennora.carman.common.field;

/**
 * Analytics event ids.
 */
public class NewMotion {
    /** A third-party app was opened: value "<package>-enable" (landscape on the car) or "-disable". */
    public static final String GLOBAL_OPEN_APP = "global_open_app";
    /** A state switched by a tap (traffic, car mode …): the value says which. */
    public static final String GLOBAL_STATUS = "global_status";
    /** An action asked for by voice: the value says which. */
    public static final String GLOBAL_WRC_CLICK = "global_wrc_click";
}
