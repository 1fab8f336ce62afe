// Stands in for the device's media framework parsers (Stagefright extractors and frame decoder) that
// MediaProvider's scanner, MediaMetadataRetriever and MediaPlayer read files with: here JavaCV's
// FFmpegFrameGrabber reads the real file.
package com.bellatra.magicvfly.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

final class MediaProbe {
    static { avutil.av_log_set_level(avutil.AV_LOG_ERROR); } // no stream dump on every open

    /** What a file's streams say; null fields are what the file lacks. */
    static final class Info {
        Long durationMs; Integer width, height, rotation; boolean hasVideo, hasAudio; int tracks; Long bitrate;
    }

    /** Reads the container and first video/audio streams; null when FFmpeg cannot open the file. */
    static Info probe(File f) {
        if (!f.isFile()) return null;
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(f);
        try {
            g.start();
            Info i = new Info();
            i.hasVideo = g.hasVideo();
            i.hasAudio = g.hasAudio();
            i.tracks = g.getFormatContext().nb_streams();
            long us = g.getLengthInTime();
            // Microseconds are truncated to ms, so 2000999 µs gives 2000; a length of zero or less
            // leaves durationMs null.
            if (us > 0) i.durationMs = us / 1000;
            long br = g.getFormatContext().bit_rate();
            if (br > 0) i.bitrate = br;
            if (i.hasVideo) {
                i.width = g.getImageWidth();
                i.height = g.getImageHeight();
                i.rotation = rotation(g);
            }
            return i;
        } catch (Exception e) {
            return null;
        } finally {
            close(g);
        }
    }

    /** Clockwise degrees, as Android reports: the display matrix, else an old "rotate" tag, else 0. */
    private static int rotation(FFmpegFrameGrabber g) {
        // A matrix reading 90 counter-clockwise gives -90, which the last line turns into 270; the
        // rotate tag is used only when the matrix reads 0.
        double ccw = g.getDisplayRotation();           // av_display_rotation_get: counter-clockwise
        int deg = (int) Math.round(-ccw);
        String tag = g.getVideoMetadata("rotate");
        if (ccw == 0 && tag != null) {
            try { deg = Integer.parseInt(tag.trim()); } catch (NumberFormatException ignored) { }
        }
        return ((deg % 360) + 360) % 360;
    }

    /**
     * The frame at timeUs chosen as MediaMetadataRetriever's option says (the nearest frame, or the
     * previous/next/closest key frame), turned upright by the stream's rotation, as ARGB_8888;
     * null if the file has no decodable video. A negative time means any representative frame.
     */
    static Bitmap frameAt(File f, long timeUs, int option) {
        FFmpegFrameGrabber g = new FFmpegFrameGrabber(f);
        try {
            g.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
            g.start();
            if (!g.hasVideo()) return null;
            int rot = rotation(g);
            Frame before = null, after = null, keyBefore = null, keyAfter = null;
            // Decode from the start so that key frames and exact times are known, not guessed.
            for (Frame fr; (fr = g.grabImage()) != null; ) {
                long t = fr.timestamp;
                // A negative time here always takes the first decoded frame, where a device may
                // pick another representative one.
                if (timeUs < 0) { before = fr.clone(); break; }
                if (t <= timeUs) {
                    before = fr.clone();
                    if (fr.keyFrame) keyBefore = before;
                } else {
                    if (after == null) after = fr.clone();
                    if (fr.keyFrame) { keyAfter = fr.clone(); break; }
                    if (option == MediaMetadataRetriever.OPTION_CLOSEST
                            || option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC) break;
                }
            }
            Frame pick;
            switch (option) {
                case MediaMetadataRetriever.OPTION_PREVIOUS_SYNC: pick = keyBefore; break;
                case MediaMetadataRetriever.OPTION_NEXT_SYNC: pick = keyAfter != null ? keyAfter : keyBefore; break;
                case MediaMetadataRetriever.OPTION_CLOSEST: pick = nearest(before, after, timeUs); break;
                default: pick = nearest(keyBefore, keyAfter, timeUs); break; // OPTION_CLOSEST_SYNC
            }
            if (pick == null) pick = before != null ? before : after;
            return pick == null ? null : toBitmap(pick, rot);
        } catch (Exception e) {
            return null;
        } finally {
            close(g);
        }
    }

    private static Frame nearest(Frame a, Frame b, long t) {
        if (a == null || b == null) return a != null ? a : b;
        return t - a.timestamp <= b.timestamp - t ? a : b;
    }

    private static Bitmap toBitmap(Frame fr, int rot) {
        int w = fr.imageWidth, h = fr.imageHeight, stride = fr.imageStride;
        ByteBuffer buf = (ByteBuffer) fr.image[0];
        // For rot 90, a 160x120 frame becomes 120 wide and 160 high, with source (x, y) landing at
        // (119 - y, x).
        int ow = rot % 180 == 0 ? w : h, oh = rot % 180 == 0 ? h : w;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * stride + x * 4;
                int c = (buf.get(o + 3) & 0xff) << 24 | (buf.get(o) & 0xff) << 16
                        | (buf.get(o + 1) & 0xff) << 8 | (buf.get(o + 2) & 0xff);
                int dx = x, dy = y;                          // clockwise turn by rot
                if (rot == 90) { dx = h - 1 - y; dy = x; }
                else if (rot == 180) { dx = w - 1 - x; dy = h - 1 - y; }
                else if (rot == 270) { dx = y; dy = w - 1 - x; }
                px[dy * ow + dx] = c;
            }
        }
        return Bitmap.createBitmap(px, ow, oh, Bitmap.Config.ARGB_8888);
    }

    /** MIME type and MediaStore media type by extension, as the device's scanner assigns them. */
    static String mimeType(String path) {
        switch (extension(path)) {
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "avi": return "video/avi";
            case "mov": return "video/quicktime";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/x-wav";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            // Any other extension gives null here and media type 0, so describe never probes such
            // a file.
            default: return null;
        }
    }

    /** MediaStore.Files.FileColumns.MEDIA_TYPE_*: 1 image, 2 audio, 3 video, 0 other. */
    static int mediaType(String path) {
        String m = mimeType(path);
        return m == null ? 0 : m.startsWith("image/") ? 1 : m.startsWith("audio/") ? 2 : 3;
    }

    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static void close(FFmpegFrameGrabber g) {
        try { g.release(); } catch (Exception ignored) { }
    }

    private MediaProbe() { }
}
