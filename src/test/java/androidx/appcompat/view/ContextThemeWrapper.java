package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * Host stand-in: Glide's placeholder loading names appcompat's ContextThemeWrapper, which is not
 * on the class path; without it the JVM's verifier fails Glide's drawable loader. Glide then
 * finds no AppCompatResources and falls back to the framework's drawables, as it does on a device
 * without appcompat.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {
    public ContextThemeWrapper(Context base, Resources.Theme theme) {
        super(base, theme);
    }
}
