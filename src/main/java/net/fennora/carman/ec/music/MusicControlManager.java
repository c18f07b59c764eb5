/*
 * Keeps the list of local audio tracks read from the media store and plays them one at a time with
 * a single MediaPlayer. When the source is not local, it sends media key presses to whatever is
 * playing instead. Every state change goes through notifyState(), which tells the callback that
 * the track is playing or paused and sends the track to the car. A scan runs off the main thread
 * but changes the list and the index only on the main thread, so all state is read and written
 * there.
 */
package net.fennora.carman.ec.music;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_MUSIC_INFO;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.PermissionCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Music control: the local tracks found through the media store, played with a MediaPlayer
 * (source "net.fennora"); other sources are driven with media keys. The current track and its
 * state go to the callback on the main thread and to the car. Call it on the main thread.
 */
public class MusicControlManager {
    private static final String TAG = "MusicControlManager";
    public static final String LOCAL_SOURCES = "net.fennora";

    private final Context mContext;
    private final PXCForCar mCar;
    private final List<MusicInfo> mTracks = new ArrayList<>();
    /**
     * This is -1 when there is no current track. loadTracks keeps it inside the list, or sets it
     * to -1 when the list is empty.
     */
    private int mIndex = -1;
    /**
     * Set after the first scan ends, even an empty one, so refreshMusicInfo scans only once.
     */
    private boolean mLoaded;
    private MediaPlayer mPlayer;
    /**
     * True from onPrepared until releasePlayer. It lets playOrPause resume with start() instead of
     * building a new player.
     */
    private boolean mPrepared;
    private boolean mPlaying;
    private MusicInfoStatusCallback mCallback;

    public MusicControlManager(Context context, PXCForCar car) {
        mContext = context.getApplicationContext();
        mCar = car;
    }

    public void setMusicInfoCallback(MusicInfoStatusCallback cb) {
        mCallback = cb;
    }

    /** Scans the local music (storage permission held) and reports the current track. */
    public void initMusicInfo() {
        loadTracks(() -> {
            if (mTracks.isEmpty()) {
                MusicInfoStatusCallback cb = mCallback;
                if (cb != null) cb.onPlayListEmpty();
            } else {
                notifyState();
            }
        });
    }

    /** Sends the current state through the callback again; a first scan when none was made. */
    public void refreshMusicInfo() {
        if (current() != null) {
            notifyState();
        } else if (!mLoaded && PermissionCheck.checkPermissionGrant(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadTracks(() -> {
                if (current() != null) notifyState();
            });
        }
    }

    public void prev(String sources) {
        if (!LOCAL_SOURCES.equals(sources)) {
            mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (checkList()) {
            // The index wraps backwards. With 5 tracks and index 0, (0 - 1 + 5) % 5 = 4, which is
            // the last track.
            play((mIndex - 1 + mTracks.size()) % mTracks.size());
        }
    }

    public void next(String sources) {
        if (!LOCAL_SOURCES.equals(sources)) {
            mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if (checkList()) {
            // The index wraps forwards. With 5 tracks and index 4, (4 + 1) % 5 = 0, which is the
            // first track.
            play((mIndex + 1) % mTracks.size());
        }
    }

    public void playOrPause(String sources) {
        if (!LOCAL_SOURCES.equals(sources)) {
            mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (checkList()) {
            if (mPlaying) {
                mPlayer.pause();
                mPlaying = false;
                notifyState();
            } else if (mPrepared) {
                mPlayer.start();
                mPlaying = true;
                notifyState();
            } else {
                // When the player is not prepared (still preparing, failed, or released), the
                // current track is started again from the beginning.
                play(mIndex);
            }
        }
    }

    /** Plays the track at this index of {@link #getTracks()}. */
    public void play(int index) {
        if (index < 0 || index >= mTracks.size()) return;
        mIndex = index;
        // The old player is released before the new one is stored. Its flags are reset, so the
        // paused state is reported until onPrepared runs.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            // This ignores a prepared callback from a player that a later play() call has already
            // replaced.
            if (mp != mPlayer) return;
            mPrepared = true;
            mp.start();
            mPlaying = true;
            notifyState();
        });
        // When a track ends, the next one plays, and after the last track it wraps back to the
        // first.
        player.setOnCompletionListener(mp -> next(LOCAL_SOURCES));
        player.setOnErrorListener((mp, what, extra) -> {
            L.e(TAG, "play error " + what + "/" + extra + " " + current());
            mPlaying = false;
            notifyState();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and skip ahead.
            return true;
        });
        try {
            player.setDataSource(mContext, mTracks.get(index).getUri());
            player.prepareAsync();
        } catch (Exception e) {
            L.e(TAG, e);
            // After a bad data source no player is left. A later playOrPause then calls play()
            // again because mPrepared is false.
            releasePlayer();
        }
        // The new track is reported at once as paused, before preparation ends.
        notifyState();
    }

    public List<MusicInfo> getTracks() {
        return mTracks;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * The Bluetooth audio link went up or down: a drop pauses the local player, which would go on
     * through the phone's speaker.
     */
    public void onBluetoothStateChanged(boolean connected) {
        L.d(TAG, "bluetooth " + (connected ? "connected" : "disconnected") + ", playing " + mPlaying);
        // Since mPlaying is true here, playOrPause takes its pause branch.
        if (!connected && mPlaying) playOrPause(LOCAL_SOURCES);
    }

    /** Tells the car the current track, when there is one and the link is up. */
    public void sendMusicInfo2Car() {
        MusicInfo info = current();
        if (info != null) mCar.addSendCmdIfConnected(new ECP_P2C_MUSIC_INFO(mContext, info, mPlaying));
    }

    /** The icon of the app the music plays in (this app for local music), or null. */
    public Bitmap getSourceBitmap(String sources) {
        // Local music maps to this app's own package. Any other source is used as the package
        // name.
        String pkg = LOCAL_SOURCES.equals(sources) ? mContext.getPackageName() : sources;
        try {
            PackageManager pm = mContext.getPackageManager();
            Drawable icon = pm.getApplicationInfo(pkg, 0).loadIcon(pm);
            // Intrinsic sizes can be -1 for drawables that have no fixed size, and createBitmap
            // rejects sizes of 0 or less, so each side is at least 1.
            int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, w, h);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            L.e(TAG, e);
            return null;
        }
    }

    /** Opens the local-music page. */
    public void toMusicPage(Activity activity) {
        activity.startActivity(new Intent(activity, LocalMusicActivity.class));
    }

    /** Stops the player; the track list stays. */
    public void release() {
        releasePlayer();
    }

    /** Scans the media store off the main thread; then runs {@code done} on the main thread. */
    void loadTracks(Runnable done) {
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            List<MusicInfo> tracks = query();
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // The current track is read before the list is replaced, so its URI can be found
                // again in the new list.
                MusicInfo cur = current();
                mTracks.clear();
                mTracks.addAll(tracks);
                mLoaded = true;
                int keep = -1;
                // If the URI matches more than once, the last match wins. With no current track,
                // keep stays -1.
                for (int i = 0; cur != null && i < tracks.size(); i++) {
                    if (tracks.get(i).getUri().equals(cur.getUri())) keep = i;
                }
                // When the current track is gone, playback stops and the index moves to the first
                // track, or to -1 when the list is empty.
                if (keep < 0) releasePlayer();
                mIndex = keep >= 0 ? keep : (tracks.isEmpty() ? -1 : 0);
                if (done != null) done.run();
            });
        });
    }

    private List<MusicInfo> query() {
        List<MusicInfo> tracks = new ArrayList<>();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
        // Rows with IS_MUSIC equal to "0" are left out, and the rows are sorted by title. The
        // column indices used below follow the order of the columns array.
        try (Cursor c = mContext.getContentResolver().query(base, columns, MediaStore.Audio.Media.IS_MUSIC + " != ?",
                new String[]{"0"}, MediaStore.Audio.Media.TITLE)) {
            // A null cursor leaves the list empty.
            while (c != null && c.moveToNext()) {
                tracks.add(new MusicInfo(LOCAL_SOURCES, c.getString(1), c.getString(2), c.getLong(3),
                        ContentUris.withAppendedId(base, c.getLong(0)), c.getLong(4)));
            }
        } catch (RuntimeException e) {
            // A failure part way through keeps the tracks read before it.
            L.e(TAG, e);
        }
        L.d(TAG, "local tracks: " + tracks.size());
        return tracks;
    }

    /**
     * An empty list starts a scan whose result arrives later, so the requested action is dropped.
     */
    private boolean checkList() {
        if (!mTracks.isEmpty()) return true;
        initMusicInfo();
        return false;
    }

    private MusicInfo current() {
        return mIndex >= 0 && mIndex < mTracks.size() ? mTracks.get(mIndex) : null;
    }

    private void notifyState() {
        MusicInfo info = current();
        // Without a current track, neither the callback nor the car hears anything.
        if (info == null) return;
        MusicInfoStatusCallback cb = mCallback;
        if (cb != null) {
            if (mPlaying) cb.onPlay(info);
            else cb.onPause(info);
        }
        sendMusicInfo2Car();
    }

    private void releasePlayer() {
        // Resetting mPrepared and mPlaying keeps playOrPause from calling pause or start on the
        // null player.
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;
        mPrepared = false;
        mPlaying = false;
    }

    private void mediaKey(int keyCode) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        long now = SystemClock.uptimeMillis();
        // A down and an up event with the same timestamps make one key press for the active media
        // session.
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
