// Stands in for MediaMetadataRetriever's native retriever (replacing Robolectric's shadow, which
// answers only what a test fed it): metadata and frames come from the real file through JavaCV.
package com.bellatra.magicvfly.host;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetrieverHost {
    private File file;
    private MediaProbe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        File f = new File(path);
        if (!f.isFile()) throw new IllegalArgumentException("setDataSource failed: no file " + path);
        MediaProbe.Info i = MediaProbe.probe(f);
        if (i == null) throw new RuntimeException("setDataSource failed: status = 0x80000000");
        file = f;
        info = i;
    }

    /** A file uri, or a content uri resolved to its file through the media provider's _data. */
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri == null) throw new IllegalArgumentException("null uri");
        String path = resolve(context, uri);
        if (path == null) throw new IllegalArgumentException("setDataSource failed for " + uri);
        setDataSource(path);
    }

    /**
     * Only file and content uris resolve here, with no scheme taken as a plain path, whereas
     * Android's retriever opens any uri the content resolver can open as a file descriptor,
     * android.resource ones included, without looking up a _data column.
     */
    static String resolve(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return uri.getPath();
        if (!"content".equals(scheme)) return null;
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (info == null) return null;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return str(info.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return str(info.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return str(info.height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return str(info.rotation);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return info.hasVideo ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO: return info.hasAudio ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS: return String.valueOf(info.tracks);
            case MediaMetadataRetriever.METADATA_KEY_BITRATE: return str(info.bitrate);
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE: return MediaProbe.mimeType(file.getPath());
            // Keys not listed here, such as title, date or video frame count, always give null in
            // this stub, while Android's retriever returns them when the file carries them.
            default: return null;
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return file == null ? null : MediaProbe.frameAt(file, timeUs, option);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected void release() {
        file = null;
        info = null;
    }

    @Implementation
    protected void close() {
        release();
    }
}
