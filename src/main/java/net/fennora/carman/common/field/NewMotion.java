package net.fennora.carman.common.field;

/**
 * Analytics event ids.
 */
public class NewMotion {
    /** A state switched by a tap (traffic, car mode …): the value says which. */
    public static final String GLOBAL_STATUS = "global_status";
    /** An action asked for by voice: the value says which. */
    public static final String GLOBAL_WRC_CLICK = "global_wrc_click";
}
