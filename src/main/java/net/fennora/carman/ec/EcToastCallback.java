package net.fennora.carman.ec;

/**
 * A message the library asks the host to show.
 */
public interface EcToastCallback {
    void showEcToast(String msg);
}
