/*
 * Builds an editor screen on ActivityTrimmerMp3 and turns Save into an export started on a
 * service. Each subclass names its service and may add its own option layout and intent extras,
 * and may turn off the sound choices. onCreate inflates those options into editorOptions,
 * onActivityResult takes the picked track and its start, and generateCorrectVideoService puts the
 * range, sound choices and options on the intent, sets the shared AppFlags progress fields and
 * finishes.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.audiogallery.ActivitySelectAudio;
import com.fenrevel.videoeditornew.AppFlags;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.File;

/**
 * An editor that works like ActivityTrimmerMp3 (preview, range, Save) and hands the range, the
 * sound choices and its own options to its export service.
 */
public abstract class ActivityTrimmerBase extends ActivityTrimmerMp3 {

    /**
     * The request code that marks results coming from ActivitySelectAudio.
     */
    private static final int RESULT_SELECT_AUDIO = 3333;
    CheckBox originalSound;
    TextView musicName;
    /**
     * Null until a track is picked; musicPosition is then the chosen start in milliseconds, read
     * from the picker's minTime extra.
     */
    String musicPath;
    int musicPosition;

    /** The service that exports this editor's video. */
    abstract Class<?> serviceClass();

    /** The layout of this editor's own choices; none by default. */
    int optionsLayout() {
        return 0;
    }

    /** Puts this editor's own choices on the service's intent; none by default. */
    void putOptions(Intent intent) {
    }

    /** Whether the editor offers the sound choices: its own sound, and a music track. */
    boolean hasSoundOptions() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest's label names the tool.
        ((TextView) findViewById(R.id.editorTitle)).setText(getTitle());
        ViewGroup options = (ViewGroup) findViewById(R.id.editorOptions);
        // A layout id of 0 means the subclass has no options of its own.
        if (optionsLayout() != 0) {
            getLayoutInflater().inflate(optionsLayout(), options);
        }
        // When this returns false, originalSound and musicName stay null, so the save step reads
        // them only under the same check.
        if (hasSoundOptions()) {
            getLayoutInflater().inflate(R.layout.editor_sound_options, options);
            originalSound = (CheckBox) findViewById(R.id.chkOriginalSound);
            musicName = (TextView) findViewById(R.id.txtMusicName);
            findViewById(R.id.btnAddMusic).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivityForResult(new Intent(ActivityTrimmerBase.this, ActivitySelectAudio.class),
                            RESULT_SELECT_AUDIO);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves any earlier track and the checkbox as they were.
        if (requestCode == RESULT_SELECT_AUDIO && resultCode == RESULT_OK) {
            musicPath = data.getStringExtra("path");
            musicPosition = data.getIntExtra("minTime", 0);
            musicName.setText(new File(musicPath).getName());
            // The music replaces the video's own sound unless the user ticks it again.
            originalSound.setChecked(false);
        }
    }

    /** The tag of the checked button of a RadioGroup: each button's tag holds the value it sends. */
    String checkedTag(int radioGroupId) {
        RadioGroup group = (RadioGroup) findViewById(radioGroupId);
        // Each button in the group must carry a String tag, as that tag is the value returned.
        return (String) findViewById(group.getCheckedRadioButtonId()).getTag();
    }

    @Override
    protected void generateCorrectVideoService() {
        // A range must be longer than 2 units: start 0 and end 2 is refused.
        if (endTime - startTime <= 2) {
            Toast.makeText(this, "Pl. Select a longer segment!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, serviceClass());
        intent.putExtra("videoUri", videoPath);
        intent.putExtra("min", startTime);
        intent.putExtra("max", endTime);
        if (hasSoundOptions()) {
            intent.putExtra("isOrignalSound", originalSound.isChecked());
            // The track extras go on only when a track was picked, so without one the service sees
            // no audioUri.
            if (musicPath != null) {
                intent.putExtra("audioUri", musicPath);
                intent.putExtra("musicPosition", musicPosition);
            }
        }
        putOptions(intent);
        // The frame rate is read synchronously, before the service starts.
        AppFlags.frameValue = frameRate(videoPath);
        startService(intent);
        // The progress flags and source path are set after the service is started, and before this
        // screen closes.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.strVidPath = videoPath;
        setResult(RESULT_OK);
        finish();
    }

    /** The video's frame rate, or 24 when it cannot be read. */
    static double frameRate(String videoPath) {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath);
        try {
            grabber.start();
            double rate = grabber.getFrameRate();
            grabber.stop();
            grabber.release();
            // A rate of 0 or less, or any failure to open the file, gives 24.
            return rate > 0 ? rate : 24;
        } catch (Exception e) {
            return 24;
        }
    }
}
