/*
 * Plugs the speed tool into ActivityTrimmerBase. One screen serves both directions, told apart
 * only by the vidType extra it was started with.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoSlowFast;

/**
 * Slows down (vidType "slow") or speeds up (vidType "fast") the chosen range. The service takes
 * a slow-down factor as a negative speedValue and a speed-up factor as a positive one.
 */
public class ActivityTrimmerSlowFast extends ActivityTrimmerBase {

    Class<?> serviceClass() {
        return ServiceVideoSlowFast.class;
    }

    int optionsLayout() {
        return R.layout.editor_speed_options;
    }

    void putOptions(Intent intent) {
        double speed = Double.parseDouble(checkedTag(R.id.rgSpeed));
        // The tag holds a plain factor, so tag 2 with "slow" sends -2.0. "fast", any other value
        // or a missing vidType sends 2.0, and calling equals on the literal keeps null from
        // throwing.
        if ("slow".equals(getIntent().getStringExtra("vidType"))) {
            speed = -speed;
        }
        intent.putExtra("speedValue", speed);
    }
}
