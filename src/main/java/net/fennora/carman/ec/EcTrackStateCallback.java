package net.fennora.carman.ec;

/**
 * Track state reports of the library to its host.
 */
public interface EcTrackStateCallback {
}
