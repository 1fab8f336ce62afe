/*
 * Adds one rule to ActivityTrimmerBase: Save is refused until a music track has been picked, and
 * otherwise goes on to the base export through ServiceVideoAddAudio.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.widget.Toast;

import com.bellatra.magicvfly.services.ServiceVideoAddAudio;

/** Puts a music track, from a chosen start, on the chosen range, with or without its own sound. */
public class ActivityTrimmerAddAudio extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoAddAudio.class;
    }

    @Override
    protected void generateCorrectVideoService() {
        // musicPath stays null until the track picker returns RESULT_OK.
        if (musicPath == null) {
            Toast.makeText(this, "Pl. select a music track!", Toast.LENGTH_SHORT).show();
            return;
        }
        super.generateCorrectVideoService();
    }
}
