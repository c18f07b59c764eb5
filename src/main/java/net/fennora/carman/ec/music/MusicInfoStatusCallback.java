package net.fennora.carman.ec.music;

/**
 * The current track and whether it plays, on the main thread.
 */
public interface MusicInfoStatusCallback {
    void onPlay(MusicInfo info);

    void onPause(MusicInfo info);

    void onPlayListEmpty();
}
