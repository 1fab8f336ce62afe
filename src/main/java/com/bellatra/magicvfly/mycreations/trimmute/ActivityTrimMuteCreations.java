/*
 * Shows the trim and mute outputs on the merge creation list's screen, giving it two folders and
 * the second tab's type, then renaming the title and both tabs.
 */
package com.bellatra.magicvfly.mycreations.trimmute;

import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

/**
 * Creation list of the trimmed | muted videos (activityType 11 | 12):
 * the merge list's screen over their two output folders.
 */
public class ActivityTrimMuteCreations extends ActivityMergeVideoAudioCreations {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate so they are in place when the parent's
        // onCreate runs; the labels come after, once their views can be found.
        videoFolder1 = "MyTrimVideo";
        videoFolder2 = "MyMuteVideo";
        secondTabType = 12;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt)).setText("My Trimmed / Muted Videos");
        ((TextView) findViewById(R.id.txtTab1)).setText("Trim");
        ((TextView) findViewById(R.id.txtTab2)).setText("Mute");
    }
}
