/*
 * Plugs the resize tool into ActivityTrimmerBase: ServiceVideoResize, the size options layout, and
 * the chosen factor as the double extra selectedSize.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoResize;

/** Scales the chosen range up (5, 4, 3, 2, 1.5) or down (-1.5 is 3/4, -2 is 1/2 … -5 is 1/5). */
public class ActivityTrimmerResize extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoResize.class;
    }

    int optionsLayout() {
        return R.layout.editor_resize_options;
    }

    void putOptions(Intent intent) {
        // Parsed as a double, so fractional and negative tags such as 1.5 and -1.5 come through
        // intact.
        intent.putExtra("selectedSize", Double.parseDouble(checkedTag(R.id.rgSize)));
    }
}
