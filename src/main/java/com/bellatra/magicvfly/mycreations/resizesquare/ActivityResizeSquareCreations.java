/*
 * Shows the resize and square outputs on the merge creation list's screen, giving it two folders
 * and the second tab's type, then renaming the title and both tabs.
 */
package com.bellatra.magicvfly.mycreations.resizesquare;

import android.os.Bundle;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

/**
 * Creation list of the resized | square videos (activityType 14 | 13):
 * the merge list's screen over their two output folders.
 */
public class ActivityResizeSquareCreations extends ActivityMergeVideoAudioCreations {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate so they are in place when the parent's
        // onCreate runs; the labels come after, once their views can be found.
        videoFolder1 = "MyResizeVideo";
        videoFolder2 = "MySquareVideo";
        secondTabType = 13;
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt)).setText("My Resized / Square Videos");
        ((TextView) findViewById(R.id.txtTab1)).setText("Resize");
        ((TextView) findViewById(R.id.txtTab2)).setText("Square");
    }
}
