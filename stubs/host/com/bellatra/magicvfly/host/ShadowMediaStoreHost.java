// Stands in for the device's storage volumes as MediaStore.getVolumeName(File) sees them, so that
// getContentUriForPath(path) names "external_primary" for files under
// Environment.getExternalStorageDirectory() (Robolectric's is a temp folder outside /storage, which
// the real method would call "internal"). Robolectric's ShadowMediaStore stays underneath.
package com.bellatra.magicvfly.host;

import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowMediaStoreHost extends ShadowMediaStore {
    @Implementation
    protected static String getVolumeName(File path) {
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        // All other paths give internal here, while Android names other volumes, such as removable
        // cards, by their own id.
        return path.getAbsolutePath().startsWith(ext) ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_INTERNAL;
    }
}
