/*
 * Exports a time range of a video at a changed speed to an MP4 file, running as a foreground
 * IntentService whose options arrive as intent extras. onStartCommand posts the ongoing notice.
 * onHandleIntent then probes the frame size, opens the recorder and starts an ImageGrabber thread,
 * which decodes, scales, rotates and retimes frames into a 12-entry IPLBuffer; the worker thread
 * drains that buffer into the recorder while publishing progress. After the frames, either the
 * source's own audio or a looped music track is written, and a final notice replaces the ongoing
 * one. The two threads share instance fields set before the producer starts, and they coordinate
 * through the queue's error markers and the static AppFlags.isVideoDeleteConversionProgress flag,
 * which every loop reads as a cancel.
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
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

public class ServiceVideoSlowFast extends IntentService {
    /**
     * Range start and end, read from the intent and multiplied by 1000 so they share the
     * microsecond scale of the grabber timestamps. Both threads stop once the source position
     * reaches max.
     */
    long min, max;
    /**
     * Dim-screen wake lock taken at the start of onHandleIntent and released in releaseResource.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Rotation in degrees from the video's metadata, left at 0 when it cannot be read. Any value
     * other than 0 or 180 swaps the recorder's width and height and makes ImageGrabber turn each
     * frame a quarter turn.
     */
    int orientation;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameRecorder recorder;
    String fname;
    int musicPosition = 0;
    String inputVideoFile;
    String inputAudioFile;
    String outputVideoFile;
    /**
     * Holds the output timestamp in microseconds of the last recorded frame, not a frame count;
     * the consumer loop divides it by totalVideoTime to get the progress percentage.
     */
    public static long processingFrame = 0;
    /**
     * Expected output length in microseconds, computed once from the range and speed;
     * totalVideoTime is the copy the progress math divides by.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    /**
     * Rounded speed, also used by the original-audio step; a negative value means slow down by
     * that factor.
     */
    public static double speed = 1d;
    /**
     * Set by the constructor to the most recently created instance; serviceClose stops it.
     */
    public static ServiceVideoSlowFast servceobj;
    /**
     * Whole progress percentage of the current export, reset to 0 by the constructor.
     */
    static int percent = 0;
    /**
     * Speed from the speedValue extra, default 1.0. A negative value is a slow-down factor and a
     * positive one a speed-up factor; prepareRecorder picks the output folder from the unrounded
     * value.
     */
    double maxSpeed = 1.0;
    int imageWidth;
    int imageHeight;
    boolean flag = false;
    /**
     * Size of the first decodable source frame, then the size frames are scaled to; when the pairs
     * differ, prepareRecorder and ImageGrabber both resize.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    /**
     * When set, the source video's own audio is copied after all frames are recorded.
     */
    boolean isOrignalSound = false;

    /**
     * Resets the static progress state and AppFlags.vidProcess each time an instance is created,
     * so values from an earlier export do not carry over into this one.
     */
    public ServiceVideoSlowFast() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = ServiceVideoSlowFast.this;
        percent = 0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Enters the foreground before the intent is queued: on API 26 and above through
     * startMyOwnForeground with a notification channel, below that with a channel-less notice.
     * Both use id 51016, which onHandleIntent later reuses for the finished notice.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher,
                    "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(ServiceVideoSlowFast.this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(ServiceVideoSlowFast.this, 0,
                    notificationIntent, 0);

            Notification.Builder builder = new Notification.Builder(ServiceVideoSlowFast.this);
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");
            Notification notificationss = builder.getNotification();
            int NOTIFICATION_ID_BIG_IMAGE = 51016;
            ServiceVideoSlowFast.this.startForeground(NOTIFICATION_ID_BIG_IMAGE, notificationss);
        }
        // The IntentService implementation queues the intent, and onHandleIntent then runs it on
        // the service's worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export on the worker thread and returns only after the result notice is
     * posted and resources are released. IntentService handles each queued intent after the
     * previous one finishes, so the static fields serve one export at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the CPU running during decoding and encoding; it stays held
        // until releaseResource.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
        // Every loop and both audio steps poll isVideoDeleteConversionProgress, so clearing it
        // here starts the run uncancelled and setting it to true later cancels it.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        maxSpeed = intent.getDoubleExtra("speedValue", 1.0d);

        // One converter serves both the size probe and turning queued IplImages back into Frames
        // for the recorder.
        OpenCVFrameConverter.ToIplImage iplConverter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = inputVideoFile;


        min = intent.getLongExtra("min", 0l);
        max = intent.getLongExtra("max", 0l);
        // An intent without min and max gives 0 for both, so the consumer loop below never runs
        // and no frames are recorded.
        min = min * 1000;
        max = max * 1000;
        // Read the source frame size from the first decodable frame
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            int tries = 0;
            IplImage tempFrame;
            // Up to 11 attempts: the inner loop grabs until a frame converts to an image, stopping
            // at end of stream or on an error, and each failed attempt grabs again from the
            // current stream position.
            do {
                tempFrame = iplConverter.convert(grabber.grab());
                while (tempFrame == null) {
                    try {
                        Frame frame = grabber.grab();
                        if (frame == null) break;
                        tempFrame = iplConverter.convert(frame);
                    } catch (Exception e) {
                        break;
                    }
                }
                if (tempFrame != null) {
                    oldH = tempFrame.height();
                    oldW = tempFrame.width();
                    break;
                }
                tries++;
            } while (tries <= 10);

            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Scale videos of 720p and above down so the shorter side is 640
        newH = oldH;
        newW = oldW;
        // Example: a 1920x1080 landscape source gives newH 640 and newW 640*1920/1080 = 1137 after
        // integer division. Square sources, sources whose shorter side is under 720, and a failed
        // probe that leaves both sizes at 0 keep their size.
        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = 640;
                newH = (newW * oldH) / oldW;
            }
        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = 640;
                newW = (newH * oldW) / oldH;
            }
        }
        // The music grabber must be open before prepareRecorder, which takes the recorder's audio
        // channel count from it when a music track is given.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }
        prepareRecorder(maxSpeed);
        // Without a started recorder nothing can be exported: the export takes the cancel's
        // ending, which deletes the output, and its notification reports the failure.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        }


        // Rounded to one decimal; formatted with a dot whatever the device's locale, so
        // parseDouble reads it back.
        double tempMax = maxSpeed;
        try {
            tempMax = Double.parseDouble(String.format(Locale.US, "%.1f", tempMax));
        } catch (Exception e) {
            tempMax = (int) tempMax;
        }
        // A negative speed is a slow-down factor, a positive one a speed-up factor
        if (tempMax < 0) {
            // Example: min 2,000,000 and max 8,000,000 with speed -2 give 12,000,000 of output;
            // with speed 2 they give 3,000,000. totalTime starts from 0 because the constructor
            // reset it.
            totalTime = (long) (totalTime + (max - min) * (-tempMax));
        } else {
            totalTime = (long) (totalTime + (max - min) / (tempMax));
        }
        speed = tempMax;
        totalVideoTime = totalTime;
        // A missing or unparsable rotation value throws, and the empty catch leaves orientation as
        // it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(metaRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
            }
        }

        // The producer reads min, max, maxSpeed, orientation and the scaled size from this
        // instance, so all of them must be set before the thread starts.
        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing is decoded.
        if (recorder != null) {
            grabberThread.start();
        }
        try {
            // Short head start for the producer; get() below blocks until an entry arrives in any
            // case.
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        IplImageWithInfo iplWithInfo = null;
        long sourceTime = min;
        int tempError = 0;
        // sourceTime follows the producer's source timestamp, not the output time, so the
        // loop ends when the source reaches max. Entries with a null image are error markers. Both
        // threads stop after 10 of them in a row; the producer's last entry, queued however it
        // stops, carries max.
        while (sourceTime < max) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            try {
                // Blocks until the producer queues an entry. When the recorder is null the
                // producer never started, but the cancel flag set above breaks the loop before
                // this call.
                iplWithInfo = iplBuffer.get();
                if (iplWithInfo.iplImages == null) {
                    tempError++;
                    if (tempError >= 10) {
                        break;
                    }
                    // A marker's sourceTime still advances the loop, so the final marker at max
                    // ends it even before 10 errors accumulate.
                    sourceTime = iplWithInfo.sourceTime;
                } else {
                    tempError = 0;
                    sourceTime = iplWithInfo.sourceTime;
                    // The output timestamp set before record() places the frame at its retimed
                    // position on the output timeline.
                    recorder.setTimestamp(iplWithInfo.timeStamp);
                    recorder.record(iplConverter.convert(iplWithInfo.iplImages));
                    // Queued images are released by the consumer after recording, not by the
                    // producer.
                    iplWithInfo.iplImages.release();
                    processingFrame = iplWithInfo.timeStamp;
                }

                double progress = (double) processingFrame;
                // Example: with totalVideoTime 12,000,000 and an output timestamp of 6,000,000 the
                // progress is 50.0. Marker entries leave processingFrame unchanged, so progress
                // holds.
                progress = (progress * 100) / totalVideoTime;
                try {
                    // This format uses the device locale. Where that writes a decimal comma,
                    // parseDouble fails and the catch truncates instead, so 49.96 becomes 49
                    // rather than 50.
                    progress = Double.parseDouble(String.format("%.1f", progress));
                } catch (Exception e) {
                    progress = (int) progress;
                }
                AppFlags.vidProcess = 0;
                percent = (int) progress;
                // AppFlags.progressVal only ever rises: a percent lower than prevProgress is not
                // reported.
                if (prevProgress <= percent) {
                    AppFlags.progressVal = percent;
                    prevProgress = percent;
                }
                progressTemp++;
                // Nudge the early progress value forward so the bar does not look stuck
                if (progressTemp == 50) {
                    // Once every 50 passes, while both values are under 8, prevProgress steps up
                    // by one. The bumped value reaches the static percent at once, but
                    // AppFlags.progressVal only updates when a computed percent reaches the raised
                    // prevProgress.
                    if (prevProgress < 8) {
                        if (percent < 8) {
                            prevProgress = prevProgress + 1;
                            percent = prevProgress;
                        }
                    }
                    progressTemp = 0;

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                // A frame that failed to record still has its image freed, and the loop moves on
                // to the next entry.
                if (iplWithInfo.iplImages != null) {
                    iplWithInfo.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            } finally {
                // percent is a whole number, so this runs on every pass while progress sits at
                // 0, 10, 20 and so on.
                if (percent % 10 == 0) {
                    System.gc();
                }
            }
        }
        System.gc();
        // Copy the original audio track, stretched to the recorded video length
        try {
            // Runs after all frames are recorded, so recorder.getTimestamp() below is the recorded
            // video length.
            if (isOrignalSound && (!AppFlags.isVideoDeleteConversionProgress)) {
                com.fenrevel.videoeditornew.FFmpegFrameGrabber grabber = new com.fenrevel.videoeditornew.FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0) {
                    try {
                        // Seeks the audio source to the range start, matching the producer's seek.
                        grabber.setTimestamp(min);
                    } catch (FrameGrabber.Exception e) {
                    }
                }
                long audioEndTime = 0;
                double sourceLength = 0;
                // Converts the recorded length back to source time. Example: 12,000,000 recorded
                // at speed -2 covers 6,000,000 of source, and 3,000,000 recorded at speed 2 also
                // covers 6,000,000; audioEndTime adds this span to the position after the seek.
                if (tempMax < 0) {
                    sourceLength = (recorder.getTimestamp() / (-speed));
                    audioEndTime = (long) (sourceLength + grabber.getTimestamp());
                } else {
                    sourceLength = (recorder.getTimestamp() * speed);
                    audioEndTime = (long) (sourceLength + grabber.getTimestamp());
                }
                // Copying also stops at the end of the source's length.
                long endAudioTime = grabber.getLengthInTime();
                while (grabber.getTimestamp() <= audioEndTime && grabber.getTimestamp() < endAudioTime) {
                    try {
                        if (AppFlags.isVideoDeleteConversionProgress) {
                            break;
                        }
                        Frame audio = grabber.grabFrame();
                        // Frames with an image are video and are skipped, so only audio reaches
                        // the recorder. If grabFrame returns null, reading audio.image throws and
                        // the catch below ends the loop.
                        if (audio.image == null) {
                            recorder.record(audio);
                            // AppFlags.vidProcess switches to 1 once audio is being written; the
                            // frame loop kept it at 0.
                            AppFlags.vidProcess = 1;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                } catch (Exception ff) {
                }
            }
        } catch (Exception e) {
        }


        // Loop the chosen music track until it covers the whole recorded video
        if (inputAudioFile != null) {
            // musicLength is the track length, videoLength the recorded video length, and
            // musicWritten the total audio span written over all passes, all in microseconds.
            long musicLength = 0;
            long videoLength = 0;
            long musicWritten = 0;
            try {
                boolean firstPass = true;
                // Each pass reopens the track, skips to musicPosition and writes until the video
                // is covered or the track ends. Example: a 20,000,000 video with an 8,000,000
                // track and a 2,000,000 lead-in writes 6,000,000 per pass; after three passes
                // 18,000,000 are written, and the fourth stops once 2,000,000 more pass, leaving
                // musicWritten just over videoLength.
                while (true) {
                    long leadInTime = 0;
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                // The grabber is closed and reopened so each pass starts from the
                                // track's beginning.
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }
                    int failCount = 0;
                    if (musicPosition > 0) {
                        Frame audio;
                        // musicPosition is multiplied by 1000 to compare with the microsecond
                        // timestamps. More than 10 null frames in a row end the skip, so a
                        // position past the end of the track cannot loop forever.
                        while (musicPosition * 1000 > leadInTime) {
                            audio = soundGrabber.grabFrame();
                            leadInTime = soundGrabber.getTimestamp();
                            if (audio == null) {
                                failCount++;
                                if (failCount > 10) {
                                    break;
                                }
                            } else {
                                failCount = 0;
                            }
                        }
                    }
                    // Lengths are captured once, on the first pass, so every later pass compares
                    // against the same target.
                    if (firstPass) {
                        firstPass = false;
                        musicLength = soundGrabber.getLengthInTime();
                        videoLength = recorder.getTimestamp();
                    }
                    failCount = 0;
                    // The written span is this pass's timestamp minus the lead-in plus what
                    // earlier passes wrote; writing stops once that exceeds videoLength or the
                    // track reaches its end.
                    while ((soundGrabber.getTimestamp() + musicWritten - leadInTime) <= videoLength && soundGrabber.getTimestamp() < musicLength) {
                        try {
                            if (AppFlags.isVideoDeleteConversionProgress) {
                                break;
                            }
                            Frame audio = soundGrabber.grabFrame();
                            if (audio.image == null) {
                                recorder.record(audio);
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A recorder or grabber error releases the export's resources through
                            // releaseResource and ends this pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // Other exceptions, such as reading image from a null frame, are
                            // tolerated twice per pass; the third ends the pass, because failCount
                            // is never reset on success.
                            failCount++;
                            if (failCount > 2) {
                                break;
                            }
                        }
                    }
                    // Adds this pass's span past the lead-in to the running total.
                    musicWritten = musicWritten + soundGrabber.getTimestamp() - leadInTime;

                    // The last test stops the outer loop when a pass made no progress past the
                    // lead-in, which would otherwise reopen the track forever.
                    if (musicWritten > videoLength || AppFlags.isVideoDeleteConversionProgress
                            || soundGrabber.getTimestamp() <= leadInTime) {
                        break;
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // On cancel, or when no recorder could be started, the output path stored in
            // AppFlags.strname is removed from the media index and deleted.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Frees the images of entries the producer queued but the consumer never took.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();
        } catch (Exception e) {
        }
        CharSequence appName = getString(R.string.app_name);
        String contentText = "Export Successful";
        // The text separates three results: success, a failed start with no recorder, and a
        // cancel. It must be chosen here, because releaseResource later clears the cancel flag.
        if (AppFlags.isVideoDeleteConversionProgress) {
            contentText = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ServiceVideoSlowFast.this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(contentText);

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above the channel must exist before the notice is shown; it has the same
        // id as the one startMyOwnForeground creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", appName,
                    NotificationManager.IMPORTANCE_HIGH);
            mNotifyManager.createNotificationChannel(mChannel);
        }
        notificationBuilder.setContentText(contentText)
                .setProgress(0, 0, false);


        notificationBuilder.setAutoCancel(true);
        // Tapping the notice opens ActivitySlowFastCreations with MainActivity as its parent in
        // the back stack.
        Intent resultIntent = new Intent(ServiceVideoSlowFast.this, ActivitySlowFastCreations.class);
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoSlowFast.this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // Reuses the foreground notice's id, so the finished notice replaces the ongoing one;
        // stopForeground(false) then takes the service out of the foreground while keeping that
        // notice shown.
        int NOTIFICATION_ID_BIG_IMAGE = 51016;
        mNotifyManager.notify(NOTIFICATION_ID_BIG_IMAGE, notificationBuilder.build());
        stopForeground(false);
        // Stopping the recorder here finishes writing the output file, and the wake lock is
        // dropped.
        releaseResource();
        try {
            // Scanned again now that the recorder is stopped; the first scan ran before the file
            // was finished.
            scanMediaCard();
        } catch (Exception e) {
        }
    }

    /**
     * Output folder chosen by prepareRecorder.
     */
    File dir;

    /**
     * Creates the output folder and file name, sizes the recorder from a sample frame and starts
     * it. A recorder error leaves recorder null, which onHandleIntent treats as a failed export.
     */
    private void prepareRecorder(double speed) {
        FFmpegFrameGrabber grabber = null;
        try {

            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/CE_VideoEditor" );

            if (!dir.exists()) {
                dir.mkdirs();

            }
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/CE_VideoEditor" +
                    "/SlowFastMotion");
            if (!dir.exists()) {
                dir.mkdirs();

            }
            // Speeds below 1.0, including every negative slow-down factor, go to SlowMotion,
            // speeds above 1.0 to FastMotion, and exactly 1.0 to NormalMotion.
            if (speed < 1.0) {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/CE_VideoEditor" +
                        "/SlowFastMotion/SlowMotion");

                if (!dir.exists()) {
                    dir.mkdirs();

                }
            } else if (speed > 1.0) {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/CE_VideoEditor" +
                        "/SlowFastMotion/FastMotion");

                if (!dir.exists()) {
                    dir.mkdirs();

                }
            } else {
                dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/CE_VideoEditor" +
                        "/SlowFastMotion/NormalMotion");

                if (!dir.exists()) {
                    dir.mkdirs();

                }
            }

            // The millisecond clock in the name keeps successive exports apart. AppFlags.strname
            // receives the same path, and the cancel path deletes that file.
            outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
            AppFlags.strname = outputVideoFile;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    metaRetriever.setDataSource(inputVideoFile);
                    orientation = Short.parseShort(metaRetriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e) {
                }
            }
            OpenCVFrameConverter.ToIplImage iplConverter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            IplImage tempFrame;
            Frame frame;
            // Grabs until a frame converts to an image or the stream ends; unlike the probe in
            // onHandleIntent, there is no attempt limit.
            do {
                tempFrame = iplConverter.convert(frame = grabber.grab());
                while (tempFrame == null && frame != null) {
                    tempFrame = iplConverter.convert(frame = grabber.grab());
                }
                if (tempFrame != null) {
                    break;
                }
            } while (frame != null);

            // The sample is resized like every exported frame so the recorder gets the scaled
            // size. If no frame decoded, tempFrame is null, the width() call below throws into the
            // generic catch, and no recorder is created.
            if (tempFrame != null) {
                if ((oldH != newH) || (oldW != newW)) {
                    final IplImage my_resizedImg = IplImage.create(newW, newH, tempFrame.depth(),
                            tempFrame.nChannels());
                    opencv_imgproc.cvResize(tempFrame, my_resizedImg);
                    tempFrame = my_resizedImg;
                }
            }
            imageWidth = tempFrame.width();
            imageHeight = tempFrame.height();


            // Rotated videos are recorded with width and height swapped
            if (orientation == 0 || orientation == 180) {
                // The channel count comes from the source video when there is no music track,
                // otherwise from the music grabber, which therefore must already be open.
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth,
                            imageHeight,
                            grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageWidth,
                            imageHeight,
                            soundGrabber.getAudioChannels());
                }


            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight,
                            imageWidth,
                            grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile,
                            imageHeight,
                            imageWidth,
                            soundGrabber.getAudioChannels());
                }
            }
            // Routes FFmpeg's native log output through JavaCV's logging.
            FFmpegLogCallback.set();
            // MPEG-4 video in an MP4 container at 3,000,000 bits per second and 30 frames per
            // second.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate(30);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // A null recorder is what onHandleIntent checks to cancel the export and report
            // failure.
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The sample grabber is needed only for the size and channel count, so it is closed
            // whether or not the recorder started.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Producer thread running ImageGrabber; it starts only when a recorder exists.
     */
    Thread grabberThread;

    /**
     * Queue filled by the producer and drained by the consumer loop in onHandleIntent.
     */
    IPLBuffer iplBuffer;

    /**
     * timeStamp is the output time and sourceTime the source time, both in microseconds. A null
     * image marks a failed frame.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long sourceTime;

        public IplImageWithInfo(IplImage image, long pts, long sourceTime) {
            iplImages = image;
            timeStamp = pts;
            this.sourceTime = sourceTime;
        }
    }

    // Bounded queue handing processed frames from the grabber thread to the recorder
    private class IPLBuffer {
        /**
         * With a capacity of 12, put blocks while the queue is full and take blocks while it is
         * empty, so the producer stays at most 12 frames ahead, which bounds native image memory.
         */
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo value)
                throws InterruptedException {
            queue.put(value);
        }

        public IplImageWithInfo get()
                throws InterruptedException {
            return queue.take();
        }

        /**
         * Drains the remaining entries and frees each one's native image; marker entries have
         * none.
         */
        public void releaseQueue() {
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo inst = queue.take();
                    if (inst.iplImages != null) {
                        inst.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * progressTemp counts consumer passes for the progress nudge, and prevProgress holds the
     * highest percent reported to AppFlags.progressVal.
     */
    int progressTemp = 0;
    int prevProgress = 0;

    // Decodes, resizes and rotates the video frames and queues them with their retimed timestamps
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        /**
         * Opens its own grabber on the source, seeks to min, then grabs until the source position
         * reaches max, a cancel, or an error limit, queuing each frame with its output and source
         * timestamps.
         */
        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // A min of 0 needs no seek, and a seek error is ignored.
                if (min != 0 && min > 0) {
                    try {
                        imageGrabber.setTimestamp(min);
                    } catch (FrameGrabber.Exception e) {
                    }
                }
            } catch (Exception ff) {
            }
            long sourceTime = min;
            long endVideoTime = max;
            long startVideoTime = min;
            IplImage resizedImage = null;
            double tempSpeed = maxSpeed;

            // Rounded the same way as tempMax in onHandleIntent, so both threads use the same
            // speed.
            try {
                tempSpeed = Double.parseDouble(String.format(Locale.US, "%.1f", tempSpeed));
            } catch (Exception e) {
                tempSpeed = (int) tempSpeed;
            }
            IplImage iplImage = null;
            long recordTimeStamp = 0;
            int tempError = 0;
            double retimed = 0;
            while (sourceTime < endVideoTime) {
                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                try {
                    Frame frame = null;
                    try {
                        // A failed grab is retried once. A second failure stops the thread.
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception ff) {
                            ff.printStackTrace();
                            break;
                        }
                    }

                    // Only frames without audio channels are treated as video.
                    if ((frame != null) && (frame.audioChannels < 1)) {
                        iplImage = converter.convert(frame);

                        if (iplImage != null) {
                            if ((oldH != newH) || (oldW != newW)) {
                                final IplImage my_resizedImg = IplImage.create(newW, newH,
                                        iplImage.depth(),
                                        iplImage.nChannels());
                                opencv_imgproc.cvResize(iplImage, my_resizedImg);
                                resizedImage = my_resizedImg;
                                iplImage = my_resizedImg;
                            }
                        }
                        // The grabber's timestamp after the grab is the frame's source position,
                        // which drives both the retiming and the loop's end test.
                        sourceTime = imageGrabber.getTimestamp();

                        // Map the source timestamp onto the output timeline
                        if (tempSpeed < 0) {
                            // Example with start 2,000,000 and source 5,000,000: speed -2 gives
                            // 6,000,000, and speed 2 gives 1,500,000.
                            double elapsed = sourceTime - startVideoTime;
                            retimed = elapsed * (-tempSpeed);
                        } else {
                            double elapsed = sourceTime - startVideoTime;
                            retimed = elapsed / (tempSpeed);
                        }
                        recordTimeStamp = (long) retimed;
                        // A source timestamp before min would map to a negative time, so it is
                        // clamped to 0.
                        if (recordTimeStamp < 0) {
                            recordTimeStamp = 0;
                        }
                        if (iplImage != null) {
                            try {
                                IplImage transposedImage = null;
                                try {
                                    // If the allocation runs out of memory, one collection is
                                    // requested and the allocation is tried once more; a second
                                    // failure is not caught here.
                                    transposedImage = IplImage.create(iplImage.height(),
                                            iplImage.width(), iplImage.depth(),
                                            iplImage.nChannels());
                                } catch (OutOfMemoryError f) {
                                    System.gc();
                                    transposedImage = IplImage.create(iplImage.height(),
                                            iplImage.width(), iplImage.depth(),
                                            iplImage.nChannels());
                                }
                                // Transposing and then flipping around the vertical axis (mode 1)
                                // turns the frame a quarter turn clockwise; with a flip around the
                                // horizontal axis (mode 0), used for 270, it turns anticlockwise.
                                opencv_core.cvTranspose(iplImage, transposedImage);
                                if (orientation == 270) {
                                    opencv_core.cvFlip(transposedImage, transposedImage, 0);
                                } else {
                                    opencv_core.cvFlip(transposedImage, transposedImage, 1);
                                }
                                // Rotated videos queue the quarter-turned frame, matching the
                                // recorder's swapped width and height.
                                if (orientation != 0 && orientation != 180) {
                                    iplBuffer.put(new IplImageWithInfo(transposedImage,
                                            recordTimeStamp, sourceTime));
                                    // resizedImage is set only when resizing. That depends on sizes
                                    // fixed before this thread starts, so it is set for every
                                    // frame or for none.
                                    if (resizedImage != null) {
                                        try {
                                            resizedImage.release();
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // Transpose back so unrotated videos keep their original layout
                                    IplImage rotatedImage = IplImage.create(transposedImage.height(),
                                            transposedImage.width(), transposedImage.depth(),
                                            transposedImage.nChannels());
                                    // For orientation 0 the second transpose and flip undo the
                                    // first step, giving the frame as decoded; for 180 they turn
                                    // it a half turn instead.
                                    opencv_core.cvTranspose(transposedImage, rotatedImage);
                                    if (orientation == 180) {
                                        opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                                    } else {
                                        opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                                    }
                                    iplBuffer.put(new IplImageWithInfo(rotatedImage,
                                            recordTimeStamp, sourceTime));
                                    // Only the intermediate image is freed here; the queued one is
                                    // released by the consumer.
                                    transposedImage.release();
                                    if (resizedImage != null) {
                                        try {
                                            resizedImage.release();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } finally {
                                // A frame that reaches this block resets the error run, even if
                                // queuing it was interrupted.
                                tempError = 0;
                            }
                            continue;
                        } else {
                            // An image that fails to convert counts as an error and queues a
                            // marker carrying the current source time.
                            tempError++;
                            iplBuffer.put(new IplImageWithInfo(null,
                                    0, sourceTime));
                            // Same limit of 10 as the consumer loop.
                            if (tempError >= 10) {
                                break;
                            }
                            continue;
                        }
                    } else {
                        // Non-video frames are skipped without counting as errors. A null frame
                        // (end of stream) is counted and queued as a marker with the last sourceTime.
                        if (frame != null) {
                            continue;
                        }
                        tempError++;
                        iplBuffer.put(new IplImageWithInfo(null,
                                0, sourceTime));
                        if (tempError >= 10) {
                            break;
                        }
                        continue;
                    }
                } catch (InterruptedException e) {
                    // An interrupted put drops that entry, and the loop continues.
                    e.printStackTrace();
                }
            }
            // Whatever ended the loop (the range's end, a cancel or an error), an entry at max
            // tells the consumer that no more frames follow.
            try {
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

    /**
     * Releases the wake lock, the music grabber and the recorder, then resets the AppFlags state.
     * It runs at the end of onHandleIntent and also from the music loop on a recorder or grabber
     * error.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {
        }
        AppFlags.isVideoConversionProgress = false;
        // Clearing the cancel flag here means any check of it must come before this call.
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24.0;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output file; when the scan completes,
     * isVideoConversionProgress is cleared again.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {
        }

    }

    /**
     * On a start failure, soundGrabber is left created but not started, and the error is only
     * printed.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a start failure, imageGrabber is left created but not started, and the error is only
     * printed.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the most recently constructed instance through servceobj, which only the constructor
     * sets.
     */
    public static void serviceClose() {
        servceobj.stopSelf();

    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then scans
     * the path on a background thread so the media index reflects the deletion.
     */
    private void deleteFileFromSDCard(String filePath) {


        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns
                .DATA + "=?", new String[]{filePath});

        File videoFile = new File(filePath);
        if (videoFile.exists()) {
            videoFile.delete();
        }
        new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoSlowFast.this.getApplicationContext(), new
                        String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes a tree depth-first, children before their parent, since File.delete cannot remove a
     * non-empty directory. Any exception stops that branch without being reported.
     */
    void DeleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child);
            fileOrDirectory.delete();
        } catch (Exception e) {

        }
    }

    /**
     * Creates the high-importance channel my_channel_01 and enters the foreground with an ongoing
     * notice that opens ActivityProgressShow when tapped.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(ServiceVideoSlowFast.this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ServiceVideoSlowFast.this, 0,
                notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(ServiceVideoSlowFast.this, NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentText("Exporting Video...");
        Notification notification = builder.build();
        int NOTIFICATION_ID_BIG_IMAGE = 51016;
        ServiceVideoSlowFast.this.startForeground(NOTIFICATION_ID_BIG_IMAGE, notification);
    }

}
