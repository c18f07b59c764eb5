package net.fennora.carman.ec.twinspace;

/**
 * Steps of an app install or uninstall in the twin space.
 */
public enum TwinSpaceInstallStatus {
    STATUS_START,
    STATUS_COMPLETE,
    STATUS_FAILURE
}
