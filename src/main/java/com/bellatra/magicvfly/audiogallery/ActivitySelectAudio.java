/*
 * Lets the user choose an audio file from the media store and a start point inside it. onCreate
 * reads every track's path, title and duration into three lists that share one index, and shows
 * the titles in a list. A tap on a title stores its path, sizes the seek bar to that track's
 * duration and shows the start controls. selectDone then returns the stored path and the seek
 * bar's progress to the caller.
 */
package com.bellatra.magicvfly.audiogallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mergevideo.ActivitySelectedVideoListMerge;

import java.util.ArrayList;

/**
 * The audio files on the device. After a pick the seek bar sets where the track starts; OK returns
 * "path" and "minTime" (ms) with RESULT_OK, back returns RESULT_CANCELED.
 */
public class ActivitySelectAudio extends Activity {
    /**
     * Parallel to audioPaths and audioDurations: the same index names the same track, because all
     * three are filled from one cursor row at a time.
     */
    ArrayList<String> audioNames = new ArrayList<String>();
    ArrayList<String> audioPaths = new ArrayList<String>();
    ArrayList<Integer> audioDurations = new ArrayList<Integer>();
    String selectedPath;
    SeekBar seekStart;
    TextView txtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio);

        // The projection order fixes the column indexes read below: 0 is the path, 1 the title, 2
        // the duration; rows come sorted by title.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION},
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                audioPaths.add(cursor.getString(0));
                audioNames.add(cursor.getString(1));
                audioDurations.add(cursor.getInt(2));
            }
            cursor.close();
        }

        seekStart = (SeekBar) findViewById(R.id.seekStart);
        txtStart = (TextView) findViewById(R.id.txtStart);
        seekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is in milliseconds, because the bar's maximum is set to the track's
                // duration when a track is picked.
                txtStart.setText("Start Position= " + ActivitySelectedVideoListMerge.getTimeForTrackFormat(progress, true));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ListView audioList = (ListView) findViewById(R.id.audioList);
        audioList.setEmptyView(findViewById(R.id.txtNoAudio));
        audioList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, audioNames));
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes all three lists, which hold up because the adapter
                // shows audioNames in the same order.
                selectedPath = audioPaths.get(position);
                ((TextView) findViewById(R.id.txtAudioName)).setText(audioNames.get(position));
                // A track of 180000 ms lets the bar run from 0 to 180000, so the start can be any
                // millisecond of that track.
                seekStart.setMax(audioDurations.get(position));
                // Each new pick restarts from 0, so a start chosen for a longer track cannot carry
                // over past the end of a shorter one.
                seekStart.setProgress(0);
                txtStart.setText("Start Position= " + ActivitySelectedVideoListMerge.getTimeForTrackFormat(0, true));
                findViewById(R.id.startLayout).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the last picked path and the seek bar's progress as the start in milliseconds, then
     * closes the screen.
     */
    public void selectDone(View v) {
        Intent intent = new Intent();
        intent.putExtra("path", selectedPath);
        intent.putExtra("minTime", seekStart.getProgress());
        setResult(RESULT_OK, intent);
        finish();
    }
}
