// Stands in for MediaScannerConnection.scanFile on a device: each path is scanned into the media
// provider (MediaProviderStandIn: a file that exists gets or refreshes its row, a missing one loses
// it) and the listener then gets (path, content uri of the row, or null when the file is gone).
// Unlike a device, the scan and the callbacks run on the calling thread before scanFile returns.
package com.bellatra.magicvfly.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnectionHost {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Bundle b = context.getContentResolver().call(MediaStore.AUTHORITY_URI,
                    MediaProviderStandIn.SCAN_FILE, path, null);
            Uri uri = b == null ? null : b.getParcelable("uri", Uri.class);
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
