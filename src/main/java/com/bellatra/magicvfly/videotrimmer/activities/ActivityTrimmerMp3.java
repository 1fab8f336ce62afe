/*
 * Lets the user mark a start and end point on a video and hands that segment to a background
 * service, after checking that the file has an audio stream. Start-up reads the path from the
 * launching intent, shows a non-cancelable progress dialog and probes the file with a throwaway
 * MediaPlayer. That probe's prepared callback sets startTime and endTime to the whole clip and
 * posts VideoSeekBar, which loads the VideoView. The VideoView's onPrepared stores MP_DURATION,
 * builds the range bar through seekLayout and closes the dialog. The range bar listener keeps
 * startTime and endTime in milliseconds, and StateObserver polls every 50 ms during playback to
 * drive the progress bar and stop at the selected end.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;
import com.bellatra.magicvfly.services.ServiceAudioProcessing;
import com.bellatra.magicvfly.ui.RangeSeekBar;
import com.bellatra.magicvfly.ui.RangeSeekBar.OnRangeSeekBarChangeListener;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;

public class ActivityTrimmerMp3 extends Activity implements OnPreparedListener, OnErrorListener {

    RangeSeekBar<Integer> rb;
    public Button videoPlayBtn;
    private VideoView videoView;
    private String viewSource;
    Button btnSave;
    LinearLayout ll;
    /**
     * Static, and assigned only when the purchase flag is false and the device is online, so
     * otherwise it stays null or keeps an instance from an earlier activity.
     */
    public static InterstitialAd interstitial;
    /**
     * Clip length in milliseconds from the VideoView's prepared player; it sets the range bar's
     * upper bound and, being static, is shared by every instance.
     */
    public static int MP_DURATION;
    Intent intent = null;
    boolean sameview = true;
    protected String videoPath;
    /**
     * Segment bounds in milliseconds: the probe player sets them to 0 and the full duration, the
     * range bar listener updates them, and the service receives them as minVal and maxVal.
     */
    protected long startTime;
    protected long endTime;
    private Settings setting;
    /**
     * Static reference to the most recently created instance, which convertToDp reads for the
     * display density.
     */
    public static ActivityTrimmerMp3 con;
    String camVideoFile;
    public AdView adView;
    File dir;
    ProgressBar vidProg;
    private StateObserver videoStateObserver = new StateObserver();
    private static final int RESULT_LOAD_VIDEO = 1111;
    TextView txtStartTime, txtMidTime, txtEndTime;
    LinearLayout seekLayoutBackground;
    ViewGroup layout;
    /**
     * Acquired in onCreate and released in onDestroy, so the screen stays on, dimmed, for the
     * activity's whole life.
     */
    PowerManager.WakeLock wakeLock;
    int orientation;
    Dialog dialog;

    LinearLayout marginSetLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_trimmer_mp3);
        setting = Settings.getSettings(this);

        con = this;

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        marginSetLayout = (LinearLayout) findViewById(R.id.marginManageLayout);
        // Ads run only without a purchase; the banner stays hidden and the spacer layout shown
        // until a banner loads, and then the two swap.
        if (!setting.getPurchaseFlag()) {
            adView = (AdView) findViewById(R.id.mainadView);
            adView.setVisibility(View.GONE);
            marginSetLayout.setVisibility(View.VISIBLE);
            if (AppFlags.isOnline(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        marginSetLayout.setVisibility(View.GONE);
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
            if (AppFlags.isOnline(this)) {
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(getString(R.string.interstitialId));
                final AdListener adListener = new AdListener() {
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    // Loading a new request on close keeps an interstitial queued after each one
                    // is shown.
                    public void onAdClosed() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);
                    }
                };
                interstitial.setAdListener(adListener);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);

            }
        }
        btnSave = (Button) findViewById(R.id.btSave);
        buttonEffect(btnSave);

        videoView = (VideoView) findViewById(R.id.addcutsvideoview);

        videoPlayBtn = (Button) findViewById(R.id.videoplaybtn);
        videoPlayBtn.setVisibility(View.GONE);
        buttonEffect(videoPlayBtn);

        txtStartTime = (TextView) findViewById(R.id.left_pointer);
        txtMidTime = (TextView) findViewById(R.id.mid_pointer);
        txtEndTime = (TextView) findViewById(R.id.right_pointer);

        vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);

        seekLayoutBackground =
                (LinearLayout) findViewById(R.id.seekLayoutBackground);

        seekLayoutBackground.setVisibility(View.GONE);

        // videoPath feeds the VideoView, while viewSource is the copy used by the probe player,
        // the audio check and the service.
        videoPath = getIntent().getStringExtra("videouripath");
        viewSource = videoPath;
        // The dialog must exist before displaySelectedVideo runs, because its failure path and the
        // prepared callbacks dismiss it.
        try {
            help_dialog();
            displaySelectedVideo();
        } catch (Exception e1) {
            Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
        }
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Tints the background on ACTION_DOWN and clears the tint on ACTION_UP; returning false leaves
     * the event unconsumed, so the view's own click handling still runs.
     */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4d000000,
                                PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * videoPath is null when the intent had no "videouripath" extra and no gallery pick has
     * replaced it.
     */
    public void generateVideo(View v) {
        if (videoPath == null) {
            Toast.makeText(this, "No video Selected",
                    Toast.LENGTH_LONG).show();
        } else {
            generateCorrectVideoService();
        }
    }

    public void MyCreations(View v) {
        Intent intent = new Intent(this, ActivitySlowFastCreations.class);
        startActivity(intent);
    }

    /**
     * The audio check runs first, so a silent clip gets the info dialog whatever the range is; the
     * length test is in milliseconds, so a 2 ms selection is refused and 3 ms passes.
     */
    protected void generateCorrectVideoService() {
        if (checkVideoContainsAudio(viewSource)) {
            if (endTime - startTime > 2) {
                generateVideoService(viewSource);
            } else {
                Toast.makeText(this, "Pl. Select a longer segment!", Toast.LENGTH_SHORT).show();
            }
        } else {
            noAudio_dialog();
        }
    }

    private void generateVideoService(String strVidPath) {
        Intent audioProcessingIntent = new Intent(this,
                ServiceAudioProcessing.class);
        audioProcessingIntent.putExtra("videoUri", strVidPath);
        audioProcessingIntent.putExtra("minVal", startTime);
        // Traced: startTime 5000 with endTime 3000 makes endTime 8000 before it goes into the
        // maxVal extra.
        if (endTime < startTime) {
            endTime = startTime + endTime;
        }
        audioProcessingIntent.putExtra("maxVal", endTime);
        startService(audioProcessingIntent);
        // These static flags record that a conversion was started and for which path;
        // setResult(RESULT_OK) and finish then return control to the caller.
        AppFlags.isVideoConversionProgress = true;
        try {
            AppFlags.strVidPath = strVidPath;
            setResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
        }
    }

    public void noAudio_dialog() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle("Info");
        alt_bld.setMessage("This video have no audio.Select another Video.")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Loads the clip with this activity as prepared and error listener, so setup continues in
     * onPrepared or stops in onError; the play button toggles through performVideoViewClick.
     */
    public void VideoSeekBar() {
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        videoPlayBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                performVideoViewClick();
            }
        });
    }

    /**
     * Formats milliseconds as minutes:seconds with no hour part. padMinutes only pads minutes to
     * two digits. For example, 75500 gives "01:15" with padding and "1:15" without. Minutes are
     * not capped, so 3725000 gives "62:05".
     */
    public static String getTimeForTrackFormat(int timeInMilSec,
                                               boolean padMinutes) {
        StringBuilder timeBuffer = new StringBuilder();
        int minutes = timeInMilSec / (1000 * 60);
        // Remainder after whole minutes, truncated to seconds: 125999 gives 2 minutes and 5999 ms
        // left, so "02:05", with the fraction dropped.
        int seconds = (timeInMilSec - minutes * 60 * 1000) / (1000);
        String minutessString = minutes + ":";
        if (padMinutes) {
            if (minutes < 10) {
                minutessString = "0" + minutes + ":";
            } else {
                minutessString = minutes + ":";
            }
        }

        String secondsString = "";
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        timeBuffer.append(minutessString).append(secondsString);
        return timeBuffer.toString();
    }

    /**
     * Both branches seek to the selected start, so pausing rewinds instead of holding the position
     * and each play restarts the segment; progress observing begins only on play.
     */
    private void performVideoViewClick() {

        if (videoView.isPlaying()) {
            videoView.pause();
            videoView
                    .seekTo(rb.getSelectedMinValue().intValue());
            videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
            vidProg.setProgress(0);

        } else {
            videoView
                    .seekTo(rb.getSelectedMinValue().intValue());
            videoView.start();
            videoStateObserver.startVideoProgressObserving();
            videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Labels first show the full length, then a bar left from an earlier pick is removed and a new
     * one spanning 0 to MP_DURATION is added; the selection is then restored from startTime and
     * endTime and the labels are rewritten from those values.
     */
    public void seekLayout(int minValue, int maxValue) {
        txtStartTime.setText("" + getTimeForTrackFormat(0, true));
        txtEndTime.setText("" + getTimeForTrackFormat(
                MP_DURATION, true));
        txtMidTime.setText(""
                + getTimeForTrackFormat(MP_DURATION - 0,
                true));

        seekLayoutBackground.setVisibility(View.VISIBLE);
        if (layout != null) {
            layout.removeAllViews();
            layout = null;
            rb = null;
        }
        layout = (ViewGroup) findViewById(R.id.seekLayout);
        rb = new RangeSeekBar<Integer>(0, MP_DURATION, this);

        rb.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                                    Integer minValue, Integer maxValue) {

                if (videoView.isPlaying()) {

                    videoView.pause();
                    videoPlayBtn
                            .setBackgroundResource(R.drawable.icon_video_play);
                }

                // Snap a start close to the beginning back to zero
                if (minValue < 700) {
                    minValue = 0;
                }

                txtStartTime.setText(getTimeForTrackFormat(
                        minValue, true));
                txtEndTime.setText(getTimeForTrackFormat(
                        maxValue, true));
                txtMidTime
                        .setText(getTimeForTrackFormat(
                                maxValue - minValue, true));

                // Finds which thumb moved: if the maximum equals the stored endTime, the left
                // thumb moved and the view previews the new start; otherwise, if the minimum is
                // unchanged, it previews the new end. With a stored range of 0..10000, a change to
                // 2000..10000 seeks to 2000.
                if (endTime == maxValue) {
                    videoView.seekTo(minValue);
                } else if (startTime == minValue) {
                    videoView.seekTo(maxValue);
                }
                // startTime takes the snapped value, so a left thumb at 500 ms is stored as 0
                // while the bar itself still reports 500 to the playback and progress code.
                startTime = minValue;
                endTime = maxValue;
            }
        });
        layout.addView(rb);

        rb.setSelectedMinValue((int) startTime);
        rb.setSelectedMaxValue((int) endTime);

        txtStartTime.setText(getTimeForTrackFormat((int) startTime, true));
        txtEndTime.setText(getTimeForTrackFormat((int) endTime, true));
        txtMidTime.setText(getTimeForTrackFormat((int) endTime - (int) startTime, true));
        videoPlayBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the shorter screen side in pixels, for example 1080 on a 1080x1920 display.
     */
    private int getDimension() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        if (width <= height) {
            return width;
        } else {
            return height;
        }
    }

    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline: with xdpi 320, 10 becomes
     * 20.
     */
    public int dpToPx(int dp) {
        return Math.round(dp
                * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the VideoView's player is ready; the start, pause and seekTo(300) that follow
        // leave playback paused 300 ms into the clip, and the try absorbs a null dialog.
        MP_DURATION = mp.getDuration();
        Log.e("prepared media", "duration " + MP_DURATION);
        seekLayout(0, MP_DURATION);
        videoView.start();
        videoView.pause();
        videoView.seekTo(300);
        try {
            videoPlayBtn.setVisibility(View.VISIBLE);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Non-cancelable, so it closes only through onPrepared, onError or the failure path of
     * displaySelectedVideo.
     */
    public void help_dialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.my_progressdialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
        // Pairs with the acquire in onCreate; errors from destroying the banner are swallowed
        // first so this release still runs.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    private void displaySelectedVideo() throws IOException {

        // A separate probe player that only reads the duration and orientation. It is released in
        // its own prepared callback, while the VideoView does the actual playback. A clip it cannot
        // open releases it and closes the progress dialog, and the caller reports the error.
        MediaPlayer mp = new MediaPlayer();
        try {

            // setDataSource and prepare are synchronous, so a path that cannot be opened throws
            // here and reaches the catch below.
            mp.setDataSource(viewSource);
            mp.prepare();

            mp.setOnPreparedListener(new OnPreparedListener() {

                        public void onPrepared(MediaPlayer preparedPlayer) {
                            // Resets the range to the whole clip, releases the probe, and posts
                            // VideoSeekBar to the current thread's looper.
                            startTime = 0;
                            endTime = preparedPlayer.getDuration();
                            if (preparedPlayer != null) {
                                preparedPlayer.release();
                            }
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    VideoSeekBar();
                                }
                            });
                        }
                    }
            );

            mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp, int width,
                                                       int height) {

                            // orientation becomes 2 when the frame is narrower than it is tall and
                            // 0 otherwise, and changes only when the probe reports a size.
                            if (width < height) {
                                orientation = 2;
                            } else {
                                orientation = 0;
                            }

                        }
                    }
            );
        } catch (Exception e) {
            mp.release();
            dialog.dismiss();
            throw e;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The clip will not prepare, so the progress dialog opened by help_dialog is closed here.
        dialog.dismiss();
        Toast.makeText(this, "Video have some problem retry",
                Toast.LENGTH_LONG).show();
        // Returning false leaves the VideoView to carry on with its default error handling after
        // this toast.
        return false;
    }

    /**
     * Needs con to have been set by onCreate; multiplies by the density and rounds half up, so
     * density 2.0 and 10 give 20.
     */
    static public int convertToDp(int dp) {
        float scale = con.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A Handler on the thread that constructs the activity; it runs at most one polling loop at a
     * time while the clip plays.
     */
    private class StateObserver extends Handler {
        private boolean alreadyStarted = false;
        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        /**
         * alreadyStarted stops repeated play taps from queueing parallel loops; handleMessage
         * clears it, and the delayed repost goes through observerWork, which calls back here.
         */
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;

            try {

                if ((rb.getSelectedMaxValue() - rb.getSelectedMinValue()) != 0) {
                    // Percentage of the segment played: min 2000, max 12000 and position 7000 give
                    // 5000*100/10000 = 50. The zero-width check avoids dividing by zero, and any
                    // other exception is swallowed.
                    vidProg.setProgress((videoView.getCurrentPosition() - rb
                            .getSelectedMinValue())
                            * 100
                            / (rb.getSelectedMaxValue() - rb
                            .getSelectedMinValue()));

                }
            } catch (Exception ex) {
            }
            // Polls again in 50 ms while playing before the selected end; reaching the end pauses,
            // rewinds to the start and clears the progress, and a stop for any other reason only
            // resets the icon and the bar.
            if (videoView.isPlaying()
                    && videoView.getCurrentPosition() < rb
                    .getSelectedMaxValue()) {
                postDelayed(observerWork, 50);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoPlayBtn
                            .setBackgroundResource(R.drawable.icon_video_play);
                    videoView.seekTo(rb.getSelectedMinValue());
                    vidProg.setProgress(0);
                }
                if (!videoView.isPlaying()) {
                    videoPlayBtn
                            .setBackgroundResource(R.drawable.icon_video_play);
                    vidProg.setProgress(0);
                }

            }
        }
    }

    public boolean checkVideoContainsAudio(String videoPath) {

        // Starts as true, so a file that cannot be opened or read counts as having audio and the
        // save goes ahead.
        boolean hasAudio = true;

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoPath);
        try {

            grabber.start();
            // A channel count of zero or less means there is no audio stream.
            if(grabber.getAudioChannels() <= 0) {
                hasAudio = false;
            } else hasAudio = true;

            grabber.stop();
            grabber.release();
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                grabber.release();
            } catch (Exception ignored) {
            }
        }

        return hasAudio;
    }

    public void openGallery(View view) {
        Intent i = new Intent(this, ActivityVideoGallery.class);
        startActivityForResult(i, RESULT_LOAD_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a gallery pick, the chosen path is read from the gallery's static videoUri and
        // wrapped as a file URI.
        if (requestCode == RESULT_LOAD_VIDEO && resultCode == RESULT_OK) {
            openAppByIntent(Uri.fromFile(new File(ActivityVideoGallery.videoUri)));
        }
    }

    /**
     * Falls back to the URI's own path when the lookup gives null, then reruns the onCreate load
     * sequence with a new dialog and probe; seekLayout replaces the range bar once the new clip is
     * prepared.
     */
    public void openAppByIntent(Uri videoUri) {
        videoPath = getRealPathFromURI(getApplicationContext(), videoUri);
        if (videoPath == null) {
            videoPath = videoUri.getPath();
        }
        viewSource = videoPath;
        try {
            help_dialog();
            displaySelectedVideo();
        } catch (Exception e1) {
            Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Returns the DATA column of the first row; any exception, such as a null cursor or a missing
     * column, yields null, and the cursor is closed in every case.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
