package net.fennora.carman.ec.twinspace;

/**
 * The ROM's download and install, on the main thread. onRomDownloadStart comes once per download,
 * not again when a paused download resumes. Install progress is in percent (0-100).
 */
public interface TwinSpaceRomDownloadCallback {
    void onRomDownloadStart(long totalSize);

    void onRomDownloadProgress(long progressSize, long totalSize);

    void onRomDownloadPause();

    void onRomDownloadComplete();

    void onRomDownloadError(int code);

    void onRomInstallProgress(float progress);

    void onRomInstallComplete();

    void onRomInstallError(int code, String msg);
}
