/*
 * Plugs the flip tool into ActivityTrimmerBase: the service to start, the options layout to show,
 * and the extra to add.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoFlip;

/** Mirrors the chosen range left-right (rotation 90) or top-bottom (rotation 180). */
public class ActivityTrimmerFlip extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoFlip.class;
    }

    int optionsLayout() {
        return R.layout.editor_flip_options;
    }

    void putOptions(Intent intent) {
        // Tags must be integer strings; any other tag throws NumberFormatException here.
        intent.putExtra("rotation", Integer.parseInt(checkedTag(R.id.rgFlip)));
    }
}
