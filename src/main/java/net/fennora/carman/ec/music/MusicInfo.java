package net.fennora.carman.ec.music;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * One track: its source (the playing app's package; "net.fennora" for this app's local music),
 * title, singer, album and where it is played from.
 */
public class MusicInfo {
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    private final String sources;
    private final String title;
    private final String singer;
    private final long albumId;
    private final Uri uri;
    private final long duration;

    public MusicInfo(String sources, String title, String singer, long albumId, Uri uri, long duration) {
        this.sources = sources;
        this.title = title;
        this.singer = singer;
        this.albumId = albumId;
        this.uri = uri;
        this.duration = duration;
    }

    public String getSources() {
        return sources;
    }

    public String getTitle() {
        return title;
    }

    public String getSinger() {
        return singer;
    }

    public Uri getUri() {
        return uri;
    }

    public long getDuration() {
        return duration;
    }

    /** The album cover from the media store, or null when the track has none. */
    public Bitmap getCoverBitmap(Context ctx) {
        if (albumId <= 0) return null;
        try (InputStream in = ctx.getContentResolver().openInputStream(ContentUris.withAppendedId(ALBUM_ART, albumId))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MusicInfo{" + sources + ", " + title + " - " + singer + ", " + uri + "}";
    }
}
