package net.fennora.carman.common.field;

/**
 * Analytics event ids.
 */
public class NewMotion {
    /** A third-party app was opened: value "<package>-enable" (landscape on the car) or "-disable". */
    public static final String GLOBAL_OPEN_APP = "global_open_app";
}
