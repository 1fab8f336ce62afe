/*
 * Edits one segment of the merge list and writes it back into the shared
 * AppFlags.VIDEO_DETAILS_LIST rather than starting an export. In edit mode onCreate restores the
 * saved output type and colour at once, and onPrepared restores the saved range only when the
 * loaded clip is the segment's own file. Saving builds a new VideoSegmentsDetailsMerge from the
 * current range and choices and either replaces the entry at listIndex or appends it.
 */
package com.bellatra.magicvfly.mergevideo;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;
import com.fenrevel.videoeditornew.AppFlags;

import java.io.File;

/**
 * The segment editor of the merge list: ActivityTrimmerMp3's preview and range, plus how the
 * segment fills the square output and the colour around a fitted one. Save adds the segment to
 * AppFlags.VIDEO_DETAILS_LIST, or in edit mode replaces the one at listIndex.
 */
public class ActivityTrimmerMerge extends ActivityTrimmerMp3 {

    boolean editMode;
    int listIndex;
    VideoSegmentsDetailsMerge editedSegment;
    RadioGroup radioOutputType, radioBgColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.editorTitle)).setText("Merge Video");
        getLayoutInflater().inflate(R.layout.editor_square_options, (ViewGroup) findViewById(R.id.editorOptions));
        radioOutputType = (RadioGroup) findViewById(R.id.rgSquareMode);
        radioBgColor = (RadioGroup) findViewById(R.id.rgSquareColor);

        editMode = getIntent().getBooleanExtra("editMode", false);
        // Defaults to the list's size, the index a new segment gets when it is appended; in edit
        // mode the caller must pass a valid index.
        listIndex = getIntent().getIntExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST.size());
        if (editMode) {
            // An edited segment shows its own choices again; its range is set once the clip is
            // prepared.
            editedSegment = AppFlags.VIDEO_DETAILS_LIST.get(listIndex);
            // The stored output type is a child index of the group, the same index that
            // indexOfChild yields on save, so it round-trips.
            radioOutputType.check(radioOutputType.getChildAt(editedSegment.getOutputType()).getId());
            // The stored colour is the checked button's view id, saved from color.getId() below.
            radioBgColor.check(editedSegment.getColorBtnId());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The range is written before super.onPrepared runs, so that call already sees the
        // segment's values; clearing editedSegment means only the first matching prepare restores
        // them.
        if (editedSegment != null && editedSegment.getVideoPath().equals(videoPath)) {
            startTime = editedSegment.getStartTime();
            endTime = editedSegment.getEndTime();
            editedSegment = null;
        }
        super.onPrepared(mp);
    }

    @Override
    protected void generateCorrectVideoService() {
        // A range must span more than 2 units: start 0 and end 2 is refused, start 0 and end 3 is
        // kept.
        if (endTime - startTime <= 2) {
            Toast.makeText(this, "Pl. Select a longer segment!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The output type is the place of the checked choice: 0 fit, 1 crop sides, 2 stretch.
        int outputType = radioOutputType.indexOfChild(findViewById(radioOutputType.getCheckedRadioButtonId()));
        RadioButton color = (RadioButton) findViewById(radioBgColor.getCheckedRadioButtonId());
        // The button's tag holds the colour value, and its id is kept too so edit mode can check
        // the same button again.
        VideoSegmentsDetailsMerge segment = new VideoSegmentsDetailsMerge(new File(videoPath).getName(), videoPath,
                startTime, endTime, outputType, (String) color.getTag(), checkVideoContainsAudio(videoPath),
                color.getId());
        // Replacing keeps the segment's place in the list; a new segment always goes to the end.
        if (editMode) {
            AppFlags.VIDEO_DETAILS_LIST.set(listIndex, segment);
        } else {
            AppFlags.VIDEO_DETAILS_LIST.add(segment);
        }
        setResult(RESULT_OK);
        finish();
    }
}
