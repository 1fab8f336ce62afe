/*
 * Shows the slow and fast motion outputs on the merge creation list's screen, giving it two
 * folders and the second tab's type, then renaming the title and both tabs.
 */
package com.bellatra.magicvfly.mycreations.slowfast;

import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

/**
 * Creation list of the slow | fast motion videos (activityType 1 | 2):
 * the merge list's screen over their two output folders.
 */
public class ActivitySlowFastCreations extends ActivityMergeVideoAudioCreations {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The folders are nested paths under SlowFastMotion; like the type, they are set before
        // super.onCreate, and the labels after it, once their views can be found.
        videoFolder1 = "SlowFastMotion/SlowMotion";
        videoFolder2 = "SlowFastMotion/FastMotion";
        secondTabType = 2;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt)).setText("My Slow / Fast Motion Videos");
        ((TextView) findViewById(R.id.txtTab1)).setText("Slow Motion");
        ((TextView) findViewById(R.id.txtTab2)).setText("Fast Motion");
    }
}
