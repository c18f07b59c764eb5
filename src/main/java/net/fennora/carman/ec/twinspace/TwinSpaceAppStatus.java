package net.fennora.carman.ec.twinspace;

/**
 * Where an app of the twin-space list stands.
 */
public enum TwinSpaceAppStatus {
    /** in the twin space */
    INSTALL_ED,
    /** in the twin space; the phone has a newer version */
    INSTALL_ED_HAS_UPDATE,
    /** on the phone, not in the twin space */
    UN_INSTALL,
    /** neither on the phone nor in the twin space: install through the market or a download */
    UN_INSTALL_ON_PHONE,
    DOWNLOADING,
    PAUSED,
    INSTALLING,
    UNINSTALLING
}
