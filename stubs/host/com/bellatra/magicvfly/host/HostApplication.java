// Stands in for the device around the app in every Robolectric run (robolectric.properties names it
// as the application): it registers the media provider (MediaProviderStandIn, authority "media") and
// makes Robolectric's MediaPlayer answer each data source from the real file, read with JavaCV.
// (The Shadow*Host classes beside it are registered by robolectric.properties' shadows= line.)
package com.bellatra.magicvfly.host;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The native runtime's libnativehelper sets up its JniConstants (FileDescriptor, the NIO
        // buffer classes) on first use through one shared JNIEnv*: two of Glide's threads doing it
        // at once make one find classes with the other's JNIEnv and abort the JVM ("Class not
        // found: java/nio/FloatBuffer"). A buffer copy sets them up here, once, on the main thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
    }

    /** A path, file:// or content:// data source: its real duration in ms; a missing or unreadable file fails as on a device. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = describe(source);
        String path = s.contains("://") ? ShadowMediaMetadataRetrieverHost.resolve(this, Uri.parse(s)) : s;
        if (path == null || !new File(path).isFile()) throw sneaky(new FileNotFoundException(s));
        MediaProbe.Info i = MediaProbe.probe(new File(path));
        if (i == null || (!i.hasAudio && !i.hasVideo)) throw sneaky(new IOException("setDataSource failed.: status=0x80000000"));
        // A length FFmpeg cannot report becomes -1. The second argument is a preparation delay of
        // 0 ms, so preparing completes at once instead of taking real time as on a device.
        return new ShadowMediaPlayer.MediaInfo(i.durationMs == null ? -1 : i.durationMs.intValue(), 0);
    }

    private static String describe(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t; // setDataSource declares IOException; the provider interface cannot
    }
}
