/*
 * One screen serves both trim and mute: the global AppFlags.activityType, not an intent extra,
 * decides whether the sound is kept.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.services.ServiceVideoTrimMute;
import com.fenrevel.videoeditornew.AppFlags;

/**
 * Keeps the chosen range: with its sound for trim (activityType 11), without any for mute (12).
 */
public class ActivityTrimmerTrimMute extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoTrimMute.class;
    }

    void putOptions(Intent intent) {
        // Only 12 drops the sound; 11 or any other value keeps it.
        intent.putExtra("isOrignalSound", AppFlags.activityType != 12);
    }

    @Override
    boolean hasSoundOptions() {
        // Answers false to the base screen's sound-options check, because activityType alone fixes
        // the sound here.
        return false;
    }
}
