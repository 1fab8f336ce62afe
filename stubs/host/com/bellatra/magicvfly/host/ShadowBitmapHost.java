// Stands in for a device's Bitmap pixel copies: on Android an ARGB_8888 bitmap's copyPixelsToBuffer and
// copyPixelsFromBuffer give and take its bytes as R,G,B,A. Robolectric's native graphics keep them in the
// host Skia's order, which here is B,G,R,A; this swaps red and blue of byte buffers when the host does so.
package com.bellatra.magicvfly.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowBitmapHost extends ShadowNativeBitmap {
    private static Boolean hostIsBgra;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        int start = dst.position();
        reflector(BitmapReflector.class, realBitmap).copyPixelsToBuffer(dst);
        if (swaps(dst)) swapRedBlue((ByteBuffer) dst, start, dst.position());
    }

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        if (!swaps(src)) {
            reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer host = ByteBuffer.allocateDirect(src.remaining());
        host.put(((ByteBuffer) src).duplicate()).flip();
        swapRedBlue(host, 0, host.limit());
        reflector(BitmapReflector.class, realBitmap).copyPixelsFromBuffer(host);
        // The native copy read from a separate buffer, so src is advanced here by the bytes
        // consumed.
        src.position(src.position() + host.position());
    }

    private boolean swaps(Buffer buffer) {
        return buffer instanceof ByteBuffer && realBitmap.getConfig() == Bitmap.Config.ARGB_8888 && hostIsBgra();
    }

    /** Whether the host keeps red in the third byte: asked once of a red pixel. */
    private static synchronized boolean hostIsBgra() {
        if (hostIsBgra == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(0xffff0000);
            ByteBuffer bytes = ByteBuffer.allocateDirect(4);
            reflector(BitmapReflector.class, probe).copyPixelsToBuffer(bytes);
            hostIsBgra = (bytes.get(2) & 0xff) == 0xff && bytes.get(0) == 0;
            probe.recycle();
        }
        return hostIsBgra;
    }

    private static void swapRedBlue(ByteBuffer bytes, int from, int to) {
        // A trailing run of fewer than 4 bytes is left as it is.
        for (int i = from; i + 3 < to; i += 4) {
            byte first = bytes.get(i);
            bytes.put(i, bytes.get(i + 2));
            bytes.put(i + 2, first);
        }
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);

        @Direct
        void copyPixelsFromBuffer(Buffer src);
    }
}
