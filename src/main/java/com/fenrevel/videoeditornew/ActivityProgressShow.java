/*
 * Follows the export by polling the static AppFlags that the services update, rather than binding
 * to them. A Runnable reposts itself every half second while an export runs and switches to the
 * creation list once the flag drops. Polling lives only between onResume and onPause, and Cancel
 * only raises a flag for the service.
 */
package com.fenrevel.videoeditornew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.TaskStackBuilder;

import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.bellatra.magicvfly.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.bellatra.magicvfly.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;
import com.bellatra.magicvfly.mycreations.trimmute.ActivityTrimMuteCreations;

/**
 * Shows the running export's progress. Cancel stops the export and goes back to the home screen.
 * When the export is over it opens the tool's creation list over a new home screen and returns
 * RESULT_OK, which closes the home screen that opened it.
 */
public class ActivityProgressShow extends Activity {
    TextView txtStage, txtProgress;
    ProgressBar progressExport;
    /**
     * Created along with the screen on the main thread, so refresh runs on the UI thread and may
     * touch the views.
     */
    Handler handler = new Handler();

    Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // On the very first post from onResume, a false flag opens the creation list at once.
            // The screen therefore only makes sense after a service has set the flag.
            if (AppFlags.isVideoConversionProgress) {
                // vidProcess 1 means sound; 0 or any other value shows the video stage.
                txtStage.setText(AppFlags.vidProcess == 1 ? "Processing sound" : "Processing video");
                progressExport.setProgress(AppFlags.progressVal);
                txtProgress.setText(AppFlags.progressVal + " %");
                // Reposts only while the export runs; the else branch posts nothing, so the loop
                // ends with the export.
                handler.postDelayed(this, 500);
            } else {
                openCreations();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        txtStage = (TextView) findViewById(R.id.txtStage);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        progressExport = (ProgressBar) findViewById(R.id.progressExport);
    }

    // Refreshing stops while the screen is away; back on it, a finished export is seen at once.
    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Without this the loop would keep ticking, and could open the creation list, while
        // another screen is in front.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    public void cancelExport(View v) {
        // isVideoConversionProgress is left untouched. Removing refresh first keeps this screen
        // from seeing that flag drop and opening the creation list.
        AppFlags.isVideoDeleteConversionProgress = true;
        handler.removeCallbacks(refresh);
        // Finishes without setting a result, so the caller receives RESULT_CANCELED rather than
        // the RESULT_OK that closes it.
        finish();
    }

    /** The creation list of the tool that ran, as its service's notification opens it. */
    private void openCreations() {
        Class<?> creations;
        // Types map to lists in pairs, for example 7 or 8 opens ActivityReverseAddAudioCreations.
        if (AppFlags.activityType == 1 || AppFlags.activityType == 2) {
            creations = ActivitySlowFastCreations.class;
        } else if (AppFlags.activityType == 3 || AppFlags.activityType == 4) {
            creations = ActivityRotateFlipCreations.class;
        } else if (AppFlags.activityType == 5 || AppFlags.activityType == 6) {
            creations = ActivityImageOutput.class;
        } else if (AppFlags.activityType == 7 || AppFlags.activityType == 8) {
            creations = ActivityReverseAddAudioCreations.class;
        } else if (AppFlags.activityType == 11 || AppFlags.activityType == 12) {
            creations = ActivityTrimMuteCreations.class;
        } else if (AppFlags.activityType == 13 || AppFlags.activityType == 14) {
            creations = ActivityResizeSquareCreations.class;
        } else {
            // Every value not listed, such as 9, 10 or 15, falls through to the merge list.
            creations = ActivityMergeVideoAudioCreations.class;
        }
        // MainActivity is placed underneath the creation list, so Back from the list leads to a
        // new home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
        stackBuilder.addNextIntent(new Intent(this, creations));
        stackBuilder.startActivities();
        // Set before finish so the opener receives RESULT_OK. The new home screen has already been
        // started when the old one is told to close.
        setResult(RESULT_OK);
        finish();
    }
}
