/*
 * Edits one segment of the audio-join list and writes it back into the shared
 * AppFlags.VIDEO_DETAILS_LIST_AUDIO rather than starting an export. In edit mode onCreate picks up
 * the saved segment, and onPrepared copies its range only when the loaded clip is that segment's
 * file. Saving is allowed only for a clip with sound and a range longer than 2 units, and either
 * replaces the entry at listIndex or appends a new one.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;

/**
 * The segment editor of the audio-join list: ActivityTrimmerMp3's preview and range. Save adds
 * the segment to AppFlags.VIDEO_DETAILS_LIST_AUDIO, or in edit mode replaces the one at listIndex.
 */
public class ActivityTrimmerNew extends ActivityTrimmerMp3 {

    boolean editMode;
    int listIndex;
    VideoSegmentsDetails editedSegment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.editorTitle)).setText("Merge Audio");
        editMode = getIntent().getBooleanExtra("editMode", false);
        // Defaults to the list's size, the index an appended segment gets; in edit mode it must be
        // a valid index.
        listIndex = getIntent().getIntExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
        if (editMode) {
            // Its range is set once the clip is prepared.
            editedSegment = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(listIndex);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The range is written before super.onPrepared, so that call already sees it; clearing
        // editedSegment means only the first matching prepare restores it.
        if (editedSegment != null && editedSegment.getVideoPath().equals(videoPath)) {
            startTime = editedSegment.getStartTime();
            endTime = editedSegment.getEndTime();
            editedSegment = null;
        }
        super.onPrepared(mp);
    }

    @Override
    protected void generateCorrectVideoService() {
        // As in ActivityTrimmerMp3, a clip without sound gets the dialog.
        if (checkVideoContainsAudio(videoPath)) {
            // Start 0 and end 3 is kept, while start 0 and end 2 gets the toast.
            if (endTime - startTime > 2) {
                // The last argument is true because this branch is reached only after
                // checkVideoContainsAudio returned true.
                VideoSegmentsDetails segment = new VideoSegmentsDetails(new File(videoPath).getName(), videoPath,
                        startTime, endTime, true);
                if (editMode) {
                    AppFlags.VIDEO_DETAILS_LIST_AUDIO.set(listIndex, segment);
                } else {
                    AppFlags.VIDEO_DETAILS_LIST_AUDIO.add(segment);
                }
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, "Pl. Select a longer segment!", Toast.LENGTH_SHORT).show();
            }
        } else {
            noAudio_dialog();
        }
    }
}
