package net.fennora.carman.ec;

/**
 * Dialog requests of the library to its host.
 */
public interface EcDialogCallback {
}
