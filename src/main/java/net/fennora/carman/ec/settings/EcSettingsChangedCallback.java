package net.fennora.carman.ec.settings;

/**
 * The head unit reported the net-link service: its state and the traffic it saved, in KB.
 */
public interface EcSettingsChangedCallback {
    void onNetLinkServiceStatusChanged(boolean enable, int savedKB);
}
