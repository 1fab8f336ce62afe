/*
 * Extracts the audio of a video file between two times given in the start intent and writes it as
 * an MP3 under external storage, working as a foreground IntentService. onStartCommand posts the
 * foreground notification, and the queued intent then reaches onHandleIntent on the worker thread.
 * There the grabber is opened, prepareRecorder starts the recorder, and audio frames are copied
 * until the end time, a null frame or cancellation. Progress and cancellation pass through static
 * AppFlags fields and this class's static counters, and a result notification replaces the
 * progress one at the end.
 */
package com.bellatra.magicvfly.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessing extends IntentService {

    /**
     * Set only when the grabber reports no audio channels; onDestroy reads it to choose its toast.
     */
    boolean noAudio = false;
    String fname;
    File dir;
    /**
     * Both are in microseconds, the unit FFmpegFrameGrabber timestamps use; onHandleIntent
     * multiplies the intent values by 1000 to get them.
     */
    long startTime, endTime;
    /**
     * Milliseconds still left before endTime; it is static so other code can read it, and it is
     * reset to 0 after the export.
     */
    public static long processingFrame = 0;
    /**
     * Length of the requested range in milliseconds, used as the divisor of the percent.
     */
    public static long rangeMillis = 0;
    private FFmpegFrameGrabber imageGrabber;
    private FFmpegFrameRecorder recorder;
    PowerManager.WakeLock wakeLock;
    /**
     * Highest percent reported so far, so the published progress only ever rises; the constructor
     * resets it to 0.
     */
    static int prevprog = 0;
    private String inputVideoFile;
    private String outputAudioFile;



    public ServiceAudioProcessing() {
        // The name given to super names the IntentService worker thread.
        super("AudioExtractor");
        prevprog = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both branches post with id 51016, the same id the result notification reuses later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            notificationIntent.putExtra("notificationFlag", 1);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Audio...").getNotification();
            startForeground(51016, notification);
        }
        // The superclass queues the intent, which later reaches onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        // This channel id must match the one the result notification uses in onHandleIntent.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        notificationIntent.putExtra("notificationFlag", 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Audio...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();


        startForeground(51016, notification);

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is acquired here and released in releaseResource.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor");
        if( ! wakeLock.isHeld() ) wakeLock.acquire();

        inputVideoFile = workIntent.getStringExtra("videoUri");
        fname = workIntent.getStringExtra("fileName");
        long minVal = workIntent.getLongExtra("minVal", 0);
        long maxVal = workIntent.getLongExtra("maxVal", 0);

        // For example, minVal 2000 gives a startTime of 2,000,000.
        startTime = minVal * 1000L;
        endTime = maxVal * 1000L;

        AppFlags.strVidPath = inputVideoFile;
        imageGrabber = new FFmpegFrameGrabber(AppFlags.strVidPath);
        try {
            imageGrabber.start();
            // The grabber seeks only for a positive start; with 0 it reads from the beginning of
            // the file.
            if (startTime != 0 && startTime > 0) {
                imageGrabber.setTimestamp(startTime);
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        // With minVal 2000 and maxVal 7000, rangeLength is 5,000,000 and rangeMillis is 5000.
        long rangeLength = endTime - startTime;
        rangeMillis = (int) (rangeLength / 1000);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean failed = false;
        try {
            Frame frame;
            // With no audio channels, no recorder is made and noAudio is set instead.
            if(imageGrabber.getAudioChannels() > 0) {
                prepareRecorder();
                // Without a started recorder nothing can be written, and the export is reported as
                // failed.
                failed = recorder == null;
                // The cancel flag is set from outside this class and is checked before each frame.
                while (!failed && AppFlags.isVideoDeleteConversionProgress == false) {
                    frame = imageGrabber.grabFrame();
                    if (frame == null) {
                        break;
                    }
                    // only audio frames are written
                    if (frame.image == null) {
                        recorder.record(frame);
                    }
                    // How far the grabber still is from endTime, in milliseconds.
                    processingFrame = (endTime - imageGrabber.getTimestamp()) / 1000;
                    try {
                        // If the timestamp is 4,000,000 and endTime is 7,000,000, processingFrame
                        // is 3000 and percent is 100 - 300000/5000 = 40. When rangeMillis is 0,
                        // the division throws ArithmeticException, and the empty catch leaves the
                        // progress unchanged.
                        int percent = 100 - (int) ((processingFrame * 100) / rangeMillis);
                        if (percent > prevprog) {
                            prevprog = percent;
                            AppFlags.progressVal = percent;
                        }
                    } catch (Exception e) {
                    }

                    // The frame that crosses endTime has already been recorded before this check
                    // stops the loop.
                    if (imageGrabber.getTimestamp() >= endTime) {
                        break;
                    }
                }
            } else  noAudio = true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Release comes first, which stops the recorder before the media scan runs on its output
        // path.
        releaseResource();
        scanMediaCard();
        processingFrame = 0;
        prevprog = 100;
        // Progress is set to 100 whatever the outcome, so a UI polling it sees the export as
        // finished.
        AppFlags.progressVal = 100;
        rangeMillis = 0;

        String channelId = "my_channel_01";
        String channelName = getString(R.string.app_name);
        String notificationText;
        // Cancellation is checked first, so a cancelled run shows the cancel text even if the
        // recorder failed.
        if (AppFlags.isVideoDeleteConversionProgress) {
            notificationText = "Exporting audio Cancel";
        } else if (failed) {
            notificationText = "Export Failed";
        } else {
            notificationText = "Export Successful";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle("Video Editor");
        builder.setContentText(notificationText);

        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            notifManager.createNotificationChannel(mChannel);
        }

        builder.setContentText(notificationText).setProgress(0, 0, false);
        builder.setAutoCancel(true);
        // Tapping the notification opens ActivityImageOutput, with ActivityTrimmerMp3's parent
        // stack built behind it.
        final Intent notifyIntent = new Intent(this, ActivityImageOutput.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityTrimmerMp3.class);
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // This reuses the foreground notification id, so the result replaces the progress
        // notification; detached from the ending service, it stays.
        int notifyId = 51016;
        Notification notification = builder.build();
        notifManager.notify(notifyId, notification);
        // Passing false leaves the notification that was just posted on screen when the service
        // leaves the foreground.
        stopForeground(false);
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        // By now the recorder and grabber are null, so this call only rechecks the wake lock, and
        // the scan runs again on the same path.
        releaseResource();
        scanMediaCard();
    }

    /**
     * Makes the output folders and names the file CE_Audio_ followed by the current milliseconds
     * and .mp3. A FrameRecorder.Exception leaves recorder null, which onHandleIntent treats as a
     * failed export.
     */
    private void prepareRecorder() {
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(rootDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String rootDir2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(rootDir2);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String rootDir3 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyAudio";
        dir = new File(rootDir3);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputAudioFile = dir.getAbsolutePath() + "/CE_Audio_" + System.currentTimeMillis() + ".mp3";
        // Storing the path in AppFlags lets other screens find the file that was written.
        AppFlags.strname = outputAudioFile;

        try {
            // The recorder uses as many channels as the grabber reports for the source.
            recorder = new FFmpegFrameRecorder(AppFlags.strname, imageGrabber.getAudioChannels());
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
            recorder.setFormat("mp3");
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the output file; when the scan completes, its callback
     * clears both conversion flags.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputAudioFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                    AppFlags.isVideoDeleteConversionProgress = false;
                }
            });
        } catch (Exception e) {
        }

    }


    /**
     * The recorder is stopped before the grabber, and stop finishes writing the output file. An
     * exception at any step skips the steps after it, including releasing the wake lock.
     */
    private void releaseResource(){

        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }

            if (imageGrabber != null) {
                imageGrabber.stop();
                imageGrabber.release();
                imageGrabber = null;
            }

            // isHeld keeps this safe to reach twice, as onHandleIntent calls releaseResource
            // twice.
            if( wakeLock.isHeld()) {
                wakeLock.release();
            }

        } catch (Exception e) {
        }

    }

    /**
     * The toast reports missing audio only when the source had no audio channels; any other
     * ending, including failure or cancellation, shows "Done!".
     */
    @Override
    public void onDestroy() {
        if (noAudio){
            Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }
}
