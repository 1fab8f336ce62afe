/*
 * Plugs the reverse tool into ActivityTrimmerBase. It overrides no options layout, so the base
 * screen's default applies, and it passes only the sound choice and the range start.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.services.ServiceVideoReverse;

/**
 * Plays the chosen range backwards. ServiceVideoReverse reads the own-sound choice as isOriginal
 * and copies that sound forwards from startTime, the start of the range.
 */
public class ActivityTrimmerReverse extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoReverse.class;
    }

    void putOptions(Intent intent) {
        intent.putExtra("isOriginal", originalSound.isChecked());
        intent.putExtra("startTime", startTime);
    }
}
