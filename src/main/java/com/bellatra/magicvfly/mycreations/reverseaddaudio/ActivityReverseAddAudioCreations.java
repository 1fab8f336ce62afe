/*
 * Shows the reverse and add-audio outputs on the merge creation list's screen, giving it two
 * folders and the second tab's type, then renaming the title and both tabs.
 */
package com.bellatra.magicvfly.mycreations.reverseaddaudio;

import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

/**
 * Creation list of the reversed | added-audio videos (activityType 8 | 7):
 * the merge list's screen over their two output folders.
 */
public class ActivityReverseAddAudioCreations extends ActivityMergeVideoAudioCreations {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate so they are in place when the parent's
        // onCreate runs; the labels come after, once their views can be found.
        videoFolder1 = "MyReverseVideo";
        videoFolder2 = "AudioVideoMix";
        secondTabType = 7;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt)).setText("My Reversed / Add Audio Videos");
        ((TextView) findViewById(R.id.txtTab1)).setText("Reverse");
        ((TextView) findViewById(R.id.txtTab2)).setText("Add Audio");
    }
}
