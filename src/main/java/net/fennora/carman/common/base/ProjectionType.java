package net.fennora.carman.common.base;

/**
 * How the phone is shown on the car.
 */
public enum ProjectionType {
    /** the phone's own screen, mirrored */
    TRUE_MIRROR
}
