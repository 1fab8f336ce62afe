/*
 * Plugs the rotate tool into ActivityTrimmerBase: ServiceVideoRotate, the rotation options layout,
 * and the turn in degrees as the int extra rotation.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoRotate;

/** Turns the chosen range by 90, 180 or 270 degrees. */
public class ActivityTrimmerRotate extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoRotate.class;
    }

    int optionsLayout() {
        return R.layout.editor_rotate_options;
    }

    void putOptions(Intent intent) {
        // The tag must parse as an integer.
        intent.putExtra("rotation", Integer.parseInt(checkedTag(R.id.rgRotation)));
    }
}
