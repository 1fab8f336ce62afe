/*
 * Writes a reversed copy of one time range of a video to an MP4 file, as a foreground service with
 * a progress notice, and can add audio from the source video or from a separate file.
 * onHandleIntent first decodes a few frames near the end of the range to measure the frame
 * interval, which sets how far back each batch steps. It then picks a scaled frame size and opens
 * the sound grabber and the recorder, in that order. An ImageGrabber thread walks the range
 * backwards one batch at a time, decodes each batch forwards, rotates its frames and passes them
 * through the four-slot IPLBuffer queue. The calling thread takes each batch and records its
 * frames last to first, skipping timestamps it has already written. It then appends audio,
 * releases resources, posts a final notice and has the file scanned, while AppFlags carries
 * progress, file paths and the cancel flag between this service and the rest of the app.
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
import android.os.Handler;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

/**
 * The worker thread of onHandleIntent and the ImageGrabber thread share the fields below: the
 * frame size, orientation, step length, frame interval and recorded timestamps.
 */
public class ServiceVideoReverse extends IntentService {

    /**
     * Export progress from 0 to 100, copied into AppFlags.progressVal after each batch.
     */
    static int percent = 0;
    String outputVideoFile;
    /**
     * Set by the constructor to the newest instance, so serviceClose stops whichever service was
     * created last.
     */
    public  static ServiceVideoReverse servceobj;
    String inputAudioFile, inputVideoFile;
    int imageWidth, imageHeight;
    int orientation;
    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameRecorder recorder;
    /**
     * Offset in µs from the range start to the last recorded frame; progress is computed from it.
     */
    public static long processingFrame = 0;
    private boolean isOriginalAudio;
    int musicPosition = 0;
    /**
     * Acquired at the start of onHandleIntent and released in releaseResource.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Length of the range in µs, e.g. a 2000 to 7000 ms range gives 5,000,000.
     */
    static long totalTime;
    static long totalVideoTime = 0;
    /**
     * startCut and endCut are range bounds in ms taken from the intent; min and max are the same
     * bounds in µs.
     */
    long startCut, endCut, max, min;
    File dir;
    Handler handler = new Handler();
    /**
     * Timestamps of the probe frames decoded near the range end, cleared once difFrame is set.
     */
    List<Long> frmTime = new ArrayList<>();
    // Read by the grabber thread while the recording thread adds and removes entries.
    List<Long> prevfrmTime = Collections.synchronizedList(new ArrayList<Long>());

    int countSkipFrame = 0;
    /**
     * difFrame is the gap in µs between the last two probe frames, e.g. 33,333 at 30 fps; it stays
     * 0 when fewer than two frames were decoded.
     */
    long lstframetime = 0, difFrame = 0;
    /**
     * Resets the static progress counters, since they outlive any one instance.
     */
    public ServiceVideoReverse() {
        super("ServiceVideoCreater");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        percent = 0;

    }

    IPLBuffer iplBuffer;
    Thread grabberThread;

    /**
     * grabFlag keeps the grabber thread looping and is cleared once a batch reaches the range
     * start; recordFlag is cleared when the end marker arrives.
     */
    boolean grabFlag = true, recordFlag = true;
    /**
     * prevFramePos holds the timestamp of the last recorded frame, and only earlier frames may
     * follow it. frameBackCounter is how far back, in µs, each batch starts; the probe replaces
     * its initial value.
     */
    long prevFramePos = 0, frameBackCounter = 500000;
    /**
     * True until the first frame is recorded, which then seeds prevFramePos.
     */
    boolean prevFrameSetFlag = true;

    /**
     * Makes the service foreground under notice id 51016 before the intent is queued, using a
     * channel on Android O and above and the older builder below it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notice = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            startForeground(51016, new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification());
        }
        // The IntentService base queues the intent, so onHandleIntent runs on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * oldH and oldW hold the source frame size from the probe; newH and newW hold the size frames
     * are scaled to.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A screen-dim wake lock keeps the device awake for the whole export until
        // releaseResource.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        orientation = intent.getIntExtra("orientation", 0);
        inputAudioFile = intent.getStringExtra("audioUri");
        inputVideoFile = intent.getStringExtra("videoUri");
        isOriginalAudio = intent.getBooleanExtra("isOriginal", false);
        musicPosition = intent.getIntExtra("musicPosition", 0);
        // The range bounds arrive in ms and are multiplied by 1000 wherever the grabber and
        // recorder need µs.
        startCut = intent.getLongExtra("min", 0);
        endCut = intent.getLongExtra("max", 0);

        FFmpegFrameGrabber grabber = null;
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        Frame frame = null;
        try {
            AppFlags.strVidPath = inputVideoFile;
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            // sample the frames just before the end of the range to measure the frame interval
            grabber.setTimestamp((endCut - 200) * 1000);

            int emptycount = 0, oldHt = 0;

            long lstTime = 0;
            // The start value only has to pass the first check; after that, until follows the
            // grabber's position. With endCut 10,000 the loop reads from the 9.8 s seek until the
            // position reaches 10 s. More than 15 grabs in a row that give no image end it early,
            // which also stops it at the end of the file.
            for (long until = (endCut - 500) * 1000; until < (endCut * 1000); until = grabber.getTimestamp()) {

                frame = grabber.grab();
                IplImage image = grabberConverter.convert(frame);
                if (image != null) {
                    lstTime = grabber.getTimestamp();
                    frmTime.add(lstTime);
                    oldHt = image.height();
                    oldH = image.height();
                    oldW = image.width();
                    emptycount = 0;
                } else {
                    emptycount++;
                    if (emptycount > 15) {
                        break;
                    }
                }
            }

            // Each pass overwrites difFrame, so only the last gap remains. For example, stamps
            // 9,800,000, 9,833,333 and 9,866,666 leave 33,333.
            for (int j = 0; j < frmTime.size() - 1; j++) {
                difFrame = frmTime.get(j + 1) - frmTime.get(j);
            }
            lstframetime = lstTime;

            frmTime.clear();

            // Tall sources step back 6 frame intervals and smaller ones 10, e.g. 33,333 * 10 =
            // 333,330 µs per batch.
            frameBackCounter = difFrame * 10;
            if (oldHt >= 720) {
                frameBackCounter = difFrame * 6;
            } else {
                frameBackCounter = (difFrame * 10);
            }

            // When difFrame is 0 the step would be 0, so a fixed 200 ms step is used instead.
            if (frameBackCounter <= 0) {
                frameBackCounter = 200000;
            }

            try {
                grabber.stop();
                grabber.release();
                grabber = null;
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        System.gc();

        // A side of 720 or more on the shorter dimension is scaled to 640 and the other side keeps
        // the ratio with integer division. For example, 1920x1080 gives newH 640 and newW 640 *
        // 1920 / 1080 = 1137. Square and smaller frames keep their size.
        newH = oldH;
        newW = oldW;

        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = 640;
                newH = newW * oldH / oldW;
            }

        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = 640;
                newW = newH * oldW / oldH;
            }
        }


        // This must come before prepareRecorder, which reads the audio channel count from
        // soundGrabber.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }

        prepareRecorder();
        // Runs once. If the export was already cancelled, totalTime keeps the 0 set by the
        // constructor.
        for (int j = 0; j < 1; j++) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }
            min = startCut;
            max = endCut;
            min = min * 1000;
            max = max * 1000;
            totalTime = (max - min);
        }
        totalVideoTime = totalTime;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                // The container's rotation tag replaces the orientation extra; if it can't be
                // read, the extra's value stays.
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            } catch (Exception e) {

            }
        }


        iplBuffer = new IPLBuffer();
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing can be written: no frame is decoded, and the export
        // ends the way a cancelled one does and is reported as failed.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        } else {
            grabberThread.start();
        }
        try {
            // A short head start for the grabber thread; get below blocks anyway until a batch is
            // queued.
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }

        // Counts null images in a row while a batch is walked from its end.
        int cntSameFrame = 0;

        // Ends on the end marker or on cancel. The grabber thread also stops on cancel and queues
        // its marker, so a blocked get returns.
        while (recordFlag && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                // A 60 ms pause before each batch slows the recording loop.
                Thread.sleep(60);
            } catch (InterruptedException e) {

            }

            try {

                IplImageWithInfo iplImageWithInfo = iplBuffer.get();

                // a single empty entry marks the end of the grabbed frames
                if ((iplImageWithInfo.iplImages.size() == 1) && (iplImageWithInfo.timeStampFrame.get(0) == 0) && iplImageWithInfo.iplImages.get(0) == null && iplImageWithInfo.incCounter.get(0) == 0) {
                    recordFlag = false;
                    break;
                }

                int cntSkip = 0;
                // frames of a batch are stored forward, so record them backwards
                for (int i = iplImageWithInfo.iplImages.size() - 1; i >= 0 && !AppFlags.isVideoDeleteConversionProgress; i--) {
                    IplImage image = iplImageWithInfo.iplImages.get(i);
                    if (image != null) {
                        cntSameFrame = 0;
                        // Batches overlap because each one ends where the previous one started, so
                        // a timestamp already written is released and dropped.
                        if (prevfrmTime.contains(iplImageWithInfo.timeStampFrame.get(i))) {
                            iplImageWithInfo.iplImages.get(i).release();
                            cntSkip++;
                            if ((cntSkip % 10) == 0) {
                                System.gc();
                            }

                        } else {

                            // The first frame gets a limit 100 µs above its own timestamp, so the
                            // check below lets it through.
                            if (prevFrameSetFlag) {
                                prevFramePos = (iplImageWithInfo.timeStampFrame.get(i)) + 100;
                                prevFrameSetFlag = false;
                            }
                            // Only frames strictly earlier than the last recorded one are written,
                            // which keeps the output moving backwards. For example, after
                            // 5,000,000 a frame at 5,033,333 is released unrecorded.
                            if (prevFramePos > (iplImageWithInfo.timeStampFrame.get(i))) {
                                recorder.record(grabberConverter.convert(iplImageWithInfo.iplImages.get(i)));
                                prevfrmTime.add(iplImageWithInfo.timeStampFrame.get(i));
                                iplImageWithInfo.iplImages.get(i).release();

                                long currentTimeStamp = iplImageWithInfo.timeStampFrame.get(i);
                                // processingFrame is the current frame's offset from the range
                                // start in µs. It falls as recording moves backwards, so percent =
                                // 100 - progress rises, e.g. range 0..10 s, frame at 7.5 s gives 75.0
                                // and 25.
                                processingFrame = currentTimeStamp - (startCut * 1000);
                                prevFramePos = (iplImageWithInfo.timeStampFrame.get(i));

                                // Keeps the list of written timestamps bounded. Each remove shifts
                                // the list, so the 200 calls drop the entries at even positions 0
                                // to 398 among the oldest 400.
                                if (prevfrmTime.size() >= 6000) {
                                    try {
                                        for (int j = 0; j < 200; j++) {
                                            prevfrmTime.remove(j);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                cntSameFrame = 0;
                            } else {
                                iplImageWithInfo.iplImages.get(i).release();
                            }

                        }

                    } else {
                        // More than 4 null images in a row end the walk of this batch.
                        cntSameFrame++;
                        if (cntSameFrame > 4) {
                            break;
                        }
                    }
                }

                double progress = ((double) processingFrame * 100) / totalVideoTime;
                try {
                    // Rounds to one decimal. In a locale whose decimal mark is a comma,
                    // parseDouble throws and the value is cut to a whole number instead.
                    String str = String.format("%.1f", progress);
                    progress = Double.parseDouble(str);
                } catch (Exception e) {
                    progress = (int) progress;
                }
                percent = (int) (100.0 - progress);
                // The heap is collected whenever progress lands on a multiple of 10.
                if ((percent % 10) == 0) {
                    System.gc();
                }
                AppFlags.progressVal = percent;
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
                System.gc();
            } finally {
                if ((percent % 10) == 0) {
                    System.gc();
                }
            }

        }
        System.gc();
        FFmpegFrameGrabber grabberTemp;
        long endTime;
        // Copies the source's own audio track only when the export wasn't cancelled, using a fresh
        // grabber on the video file.
        if (isOriginalAudio && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                grabberTemp = new FFmpegFrameGrabber(inputVideoFile);
                Frame videoFrame;
                try {
                    grabberTemp.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The startTime extra is in ms; a value of 0 or less leaves the grabber at the
                    // file start.
                    long seekPostion = (intent.getLongExtra("startTime", 0) * 1000);
                    if (seekPostion > 0) {
                        grabberTemp.setTimestamp(seekPostion);
                    }

                } catch (FrameGrabber.Exception e) {

                }

                // The recorder's timestamp is the length written so far, so this copies as much
                // audio as there is video. For example, 5 s recorded after a 2 s seek copies audio
                // up to 7 s, or up to the end of the file.
                endTime = recorder.getTimestamp() + grabberTemp.getTimestamp();

                long duration = grabberTemp.getLengthInTime();
                while (grabberTemp.getTimestamp() <= (endTime) && grabberTemp.getTimestamp() < duration) {
                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    try {
                        // Video frames are skipped and only audio frames are recorded; any
                        // exception ends the copy.
                        videoFrame = grabberTemp.grabFrame();
                        if (videoFrame.image != null) {
                            continue;
                        }
                        recorder.record(videoFrame);
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    grabberTemp.stop();
                    grabberTemp.release();
                    grabberTemp = null;
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {

            }
        }

        // Audio from a separate file, opened by prepareSoundGrabber, is appended the same way.
        if (inputAudioFile != null) {

            int cntaudio = 0;
            try {
                // musicPosition is in ms. Audio is read and dropped until the grabber passes it,
                // and more than 10 null frames in a row stop the skipping.
                if (musicPosition > 0) {
                    long musicSoundPosition = 0;
                    while (musicPosition * 1000 > musicSoundPosition) {
                        Frame soundFrame = soundGrabber.grabFrame();
                        musicSoundPosition = soundGrabber.getTimestamp();
                        if (soundFrame == null) {
                            cntaudio++;
                            if (cntaudio > 10) {
                                break;
                            }
                        } else {
                            cntaudio = 0;
                        }
                    }
                }
                cntaudio = 0;
                long duration = soundGrabber.getLengthInTime();
                // The copy is again limited to the recorded length, counted from the grabber's
                // current position in the audio file.
                endTime = recorder.getTimestamp() + soundGrabber.getTimestamp();
                while (soundGrabber.getTimestamp() <= (endTime) && soundGrabber.getTimestamp() < duration) {
                    try {
                        if (AppFlags.isVideoDeleteConversionProgress) {
                            break;
                        }
                        Frame soundFrame = soundGrabber.grabFrame();
                        if (soundFrame.image != null) {
                            continue;
                        }
                        recorder.record(soundFrame);
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (Exception e) {
                        cntaudio++;
                        if (cntaudio > 2) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }


        // On cancel, any batches still queued have their native images released.
        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }

        releaseResource();
        AppFlags.isVideoConversionProgress = false;
        String appName = getString(R.string.app_name);
        String CHANNEL_ID = "my_channel_01";
        String dataMsg = "Export Successful";
        // A cancel flag with no recorder means the recorder never started, so the export is
        // reported as failed rather than cancelled.
        if (AppFlags.isVideoDeleteConversionProgress) {
            dataMsg = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(dataMsg);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder's channel id has to exist on Android O and above; it is the same id the
        // foreground notice uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        builder.setContentText(dataMsg)
                .setProgress(0, 0, false);
        builder.setAutoCancel(true);

        // Tapping the notice opens ActivityReverseAddAudioCreations, with MainActivity as its
        // parent on the back stack.
        Intent resultIntent = new Intent(this, ActivityReverseAddAudioCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
// Adds the Intent to the top of the stack.
        stackBuilder.addNextIntent(resultIntent);
// Gets a PendingIntent containing the entire back stack.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        // The same id as the foreground notice, so this replaces the progress notice with the
        // result.
        notificationManager.notify(51016, builder.build());
        // Detached from the ending service, the notice stays.
        stopForeground(false);
        // Runs last, once the recorder is closed; its callback clears the cancel flag.
        scanMediaCard();
        AppFlags.isVideoConversionProgress = false;
        processingFrame = 0;

    }


    /**
     * Creates the output folder and a file name stamped with the current time in ms, then sizes
     * the recorder from the first decoded frame after scaling. For rotations other than 0 and 180,
     * width and height are swapped because the frames are transposed once. Without a video frame,
     * or when it cannot start, recorder stays null.
     */
    private void prepareRecorder() {
        // The parent folder is created before the subfolder that holds the output files.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyReverseVideo";
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";

        // Publishes the output path in AppFlags.strname.
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {

            }
        }
        FFmpegFrameGrabber grabberCInfo = null;
        try {
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            grabberCInfo = new FFmpegFrameGrabber(inputVideoFile);
            grabberCInfo.start();
            IplImage image = null;
            // Audio packets convert to null, so this reads until the first video frame or the end
            // of the file.
            while (image == null) {
                Frame frame = grabberCInfo.grab();
                if (frame == null) break;
                image = grabberConverter.convert(frame);
            }

            // Scales the sample frame to the size the grabber thread will produce, so the
            // recorder's dimensions match the recorded frames.
            if (image != null && ((oldH != newH) || (oldW != newW))) {
                IplImage resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
                opencv_imgproc.cvResize(image, resizedImage);
                image = resizedImage;
            }

            imageWidth = image.width();
            imageHeight = image.height();

            // The audio channel count comes from the separate audio file when one is given, and
            // from the source video otherwise.
            if (orientation == 0 || orientation == 180) {
                if (inputAudioFile == null) {

                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabberCInfo.getAudioChannels());
                } else {

                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }

            } else {
                if (inputAudioFile == null) {

                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabberCInfo.getAudioChannels());
                } else {

                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }


            // Sends FFmpeg's native log output through JavaCV's logging.
            FFmpegLogCallback.set();

            // MPEG-4 video in an MP4 container at 3 Mbit/s. The frame rate is AppFlags.frameValue
            // cut to an int, which releaseResource resets to 29.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the probe grabber whether or not the recorder started.
            if (grabberCInfo != null) {
                try {
                    grabberCInfo.stop();
                    grabberCInfo.release();
                } catch (FrameGrabber.Exception e1) {
                    e1.printStackTrace();
                    grabberCInfo = null;
                }

            }
        }
    }

    /**
     * Opens the decoder the grabber thread reads from, on that thread, separate from the probe
     * grabbers. A failure is only printed.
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
     * Releases the wake lock, closes the sound grabber and stops the recorder. It also runs from
     * the audio error paths, before the final call.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null) {
                soundGrabber.stop();
                soundGrabber.release();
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
        // Resets the shared export flags and restores the default frame rate of 29 for the next
        // export.
        AppFlags.isVideoConversionProgress = false;
        AppFlags.frameValue =29;

    }

    /**
     * Registers the output file with the media scanner. When the scan completes, both export flags
     * are cleared, including the cancel flag, so the next export does not start out cancelled.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{outputVideoFile},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                            AppFlags.isVideoDeleteConversionProgress = false;


                        }
                    });
        } catch (Exception e) {

        }

    }

    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the most recently constructed instance to stop.
     */
    public static void serviceClose() {
        servceobj.stopSelf();

    }

    /**
     * Creates the high-importance channel, hidden on the lock screen, and posts the ongoing
     * foreground notice 51016. Tapping it opens ActivityProgressShow.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        String appName = getString(R.string.app_name);
        String CHANNEL_ID = "my_channel_01";
        NotificationChannel chan = new NotificationChannel(
                CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        startForeground(51016, new Notification.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
    }

    /**
     * Holds at most 4 batches. put blocks while it is full and get blocks while it is empty, so
     * decoding runs at most 4 batches ahead of recording.
     */
    private class IPLBuffer {

        private static final int BUFFER_SIZE = 4;
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            queue = new ArrayBlockingQueue<>(BUFFER_SIZE);
        }

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Takes each remaining batch and releases the native memory of every image in it; called
         * only after a cancel.
         */
        public void releaseQueue() {
            short nlen;
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    for (nlen = 0; nlen < iplImageWithInfo.iplImages.size(); nlen++) {
                        if (iplImageWithInfo.iplImages.get(nlen) != null) {
                            iplImageWithInfo.iplImages.get(nlen).release();
                        }
                    }
                    nlen = 1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    nlen = 1;
                }
            }
        }
    }

    /**
     * One batch as three parallel lists, indexed alike per decoded frame; images may hold nulls.
     * The end marker is a single null image with a 0 count and a 0 timestamp.
     */
    private class IplImageWithInfo {
        List<IplImage> iplImages;
        /**
         * A running total of difFrame per frame, reversed before the batch is queued; the
         * recording loop reads it only in the end-marker check.
         */
        List<Long> incCounter;
        List<Long> timeStampFrame;

        public IplImageWithInfo(List<IplImage> iplImages, List<Long> incCounter, List<Long> timeStampFrame) {
            this.iplImages = iplImages;
            this.incCounter = incCounter;
            this.timeStampFrame = timeStampFrame;

        }
    }

    /**
     * Produces the backward batches on its own thread and always ends by queuing the end marker
     * and closing its decoder.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;

        }

        @Override
        public void run() {
            List<IplImage> images;
            List<Long> incCounter;
            List<Long> timeStampFrame;
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();

            // lastIncObj is the count given to null entries; it follows incObj after each decoded
            // image.
            long lastIncObj = (startCut * 1000);
            // endPosition is the exclusive upper bound of the next batch in µs, starting at the
            // range end.
            long endPosition = endCut * 1000;
            // The previous batch's bounds, kept to notice when a batch would cover the same span
            // again.
            long oldendPos = endCut * 1000;
            long prevDtStart = (endCut * 1000);
            long incObj = 0;
            long skipFrameTime = 0;
            // Number of extra 100 ms steps used while batches repeat; it runs from 1 to 5 and then
            // wraps to 0.
            int i = 0;
            // False when the last batch found no frame to end the next one on, which makes the
            // next start 200 ms earlier.
            boolean isStartTrack = true;
            // Counts already-recorded timestamps in a row. When checked at the top of the loop it
            // holds the count from the end of the previous batch.
            int cntSame = 0;
            int nullCount = 0;
            IplImage image = null;
            IplImage resizedImage = null;
            // walk backwards from the end of the range, one batch of frames at a time, until the
            // start or a cancel
            while (grabFlag && !AppFlags.isVideoDeleteConversionProgress) {
                // Each batch gets new lists, because the recording loop still owns the ones
                // already queued.
                System.gc();
                images = new ArrayList<>();
                incCounter = new ArrayList<>();
                timeStampFrame = new ArrayList<>();

                long dtStart;
                // For example, endPosition 10,000,000 and a step of 333,330 give a start of
                // 9,666,670, or 9,466,670 after more than 5 repeats or a lost track. A step that
                // would reach the range start is clamped to it, and that batch is the last.
                if ((endPosition - frameBackCounter) > (startCut * 1000)) {
                    if ((cntSame <= 5) && isStartTrack) {
                        dtStart = endPosition - frameBackCounter;
                    } else {
                        dtStart = endPosition - frameBackCounter - 200000;
                    }
                } else {

                    dtStart = (startCut * 1000);
                    grabFlag = false;
                }

                // same range as the previous batch: step further back
                if (dtStart == prevDtStart && endPosition == oldendPos) {
                    // The start moves back 100 ms times i, e.g. a repeated 4,000,000 becomes
                    // 3,900,000 the first time and 3,800,000 the next. A move that would pass the
                    // range start is not applied.
                    int timechange = 100000;
                    skipFrameTime = (dtStart - (timechange * (++i)));
                    if (skipFrameTime >= (startCut * 1000)) {
                        dtStart = skipFrameTime;
                        System.gc();

                    }
                    if (i >= 5) {
                        i = 0;
                    }
                }
                try {
                    imageGrabber.setTimestamp(dtStart);
                    prevDtStart = dtStart;
                    long nextEndPosition = endPosition;
                    boolean isTrackSet = false;
                    int cnt = 0;
                    cntSame = 0;
                    // The batch is decoded forwards from its start until the grabber's position
                    // reaches endPosition.
                    long until = dtStart;
                    while (until < endPosition) {
                        Frame frame;
                        cnt++;
                        // A failed grab is retried once; a second failure goes to the outer catch,
                        // which stops grabbing.
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception ex) {
                            frame = imageGrabber.grab();

                        }

                        // Frames with audio channels are skipped; a null frame is handled below.
                        if (frame != null && frame.audioChannels < 1) {
                            image = grabberConverter.convert(frame);
                            if (image != null) {
                                // The scaled copy is released further down, once the transposed
                                // copy has taken its pixels.
                                if (oldH != newH || oldW != newW) {
                                    resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
                                    opencv_imgproc.cvResize(image, resizedImage);
                                    image = resizedImage;
                                }
                            }
                            // until becomes the timestamp reported after this grab, which is also
                            // the stamp stored for the frame.
                            until = imageGrabber.getTimestamp();
                            // the next batch ends where this one really started
                            if (!isTrackSet && cnt >= 2 && until != 0) {
                                nextEndPosition = until;
                                isTrackSet = true;
                            }
                            // Stays false for a batch in which no frame set a new end.
                            isStartTrack = isTrackSet;
                            if (image != null) {
                                if (prevfrmTime.contains(until)) {
                                    cntSame++;
                                } else {
                                    cntSame = 0;
                                }
                                IplImage transposedImage;
                                // If allocation throws, the heap is collected and allocation is
                                // tried once more.
                                try {
                                    transposedImage = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                                } catch (Exception e) {
                                    System.gc();
                                    transposedImage = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                                }
                                // A transpose followed by a flip around the vertical axis turns
                                // the frame 90° clockwise; for 270 a flip around the horizontal
                                // axis turns it counterclockwise instead.
                                opencv_core.cvTranspose(image, transposedImage);
                                if (orientation != 270) {
                                    opencv_core.cvFlip(transposedImage, transposedImage, 1);
                                } else {
                                    opencv_core.cvFlip(transposedImage, transposedImage, 0);
                                }
                                // Transposing and flipping again undoes the turn: for 0 the frame
                                // comes out unchanged, and for 180 it comes out turned half way
                                // round. Its size is the original size, matching the recorder.
                                if (orientation == 0 || orientation == 180) {
                                    IplImage rotatedImage = IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());
                                    opencv_core.cvTranspose(transposedImage, rotatedImage);
                                    if (orientation == 180) {
                                        opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                                    } else {
                                        opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                                    }
                                    incObj = incObj + difFrame;

                                    images.add(rotatedImage);
                                    timeStampFrame.add(until);
                                    incCounter.add(incObj);
                                    // The intermediate transposed copy is released, since only the
                                    // rotated image is kept.
                                    transposedImage.release();
                                } else {
                                    incObj = incObj + difFrame;
                                    images.add(transposedImage);
                                    timeStampFrame.add(until);
                                    incCounter.add(incObj);
                                }
                                if (resizedImage != null) {
                                    try {
                                        resizedImage.release();
                                    } catch (Exception e) {
                                    }
                                }
                                lastIncObj = incObj;
                                nullCount = 0;

                            } else {
                                // Ten null images in a row end the batch. Null entries get the
                                // grabber's time too, so the lists stay aligned.
                                nullCount++;
                                images.add(null);
                                timeStampFrame.add(until);
                                incCounter.add(lastIncObj);
                                if (nullCount >= 10) {
                                    break;
                                }
                            }

                        } else if (frame == null) {
                            // The end of the file ends the batch. Null entries here would come
                            // first in the recording loop, which walks a batch from its end and
                            // drops the rest of it after more than 4 nulls.
                            break;
                        }

                    }
                    // Only incCounter is reversed; images and timeStampFrame keep decode order,
                    // which the recording loop walks from the end.
                    Collections.reverse(incCounter);
                    try {
                        // Blocks while 4 batches are waiting.
                        iplBuffer.put(new IplImageWithInfo(images, incCounter, timeStampFrame));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // When no frame set nextEndPosition, endPosition stays the same, and the
                    // step-back branch above then fires on the next pass.
                    oldendPos = endPosition;
                    endPosition = nextEndPosition;
                    System.gc();

                } catch (FrameGrabber.Exception e) {
                    // The recorder stays with the recording loop, which releases it when it ends.
                    e.printStackTrace();
                    break;
                }
            }

            // empty entry tells the recording loop that grabbing is finished
            images = new ArrayList<>();
            incCounter = new ArrayList<>();
            timeStampFrame = new ArrayList<>();
            // These values match the end-marker check in the recording loop.
            images.add(null);
            incCounter.add(0L);
            timeStampFrame.add(0L);
            try {
                iplBuffer.put(new IplImageWithInfo(images, incCounter, timeStampFrame));
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            // The decoder is closed only after the marker is queued, whichever way the loop ended.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

}
