/*
 * Shows the rotate and flip outputs on the merge creation list's screen, giving it two folders and
 * the second tab's type, then renaming the title and both tabs.
 */
package com.bellatra.magicvfly.mycreations.rotateflip;

import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

/**
 * Creation list of the rotated | flipped videos (activityType 3 | 4):
 * the merge list's screen over their two output folders.
 */
public class ActivityRotateFlipCreations extends ActivityMergeVideoAudioCreations {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate so they are in place when the parent's
        // onCreate runs; the labels come after, once their views can be found.
        videoFolder1 = "MyRotateVideo";
        videoFolder2 = "MyFlipVideo";
        secondTabType = 4;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt)).setText("My Rotated / Flipped Videos");
        ((TextView) findViewById(R.id.txtTab1)).setText("Rotate");
        ((TextView) findViewById(R.id.txtTab2)).setText("Flip");
    }
}
