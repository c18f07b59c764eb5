package net.fennora.carman.common.base.mirror;

/**
 * Told which banners a status bar shows: the (sub-)top banner and the voice (home) banner.
 */
public interface StatusBarContentCallback {
    void onShowContent(boolean showTopBanner, boolean showHomeBanner);
}
