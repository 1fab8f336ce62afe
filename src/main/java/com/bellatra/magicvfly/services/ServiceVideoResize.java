/*
 * Exports a copy of a video that is trimmed, rescaled and rotated according to its rotation
 * metadata, as an MPEG-4 file with the source's own audio, a looped music track or no sound.
 * onStartCommand puts the service in the foreground. onHandleIntent then runs on the service's
 * worker thread: it reads the first frame's size, scales it by the selectedSize code and opens the
 * recorder. It also starts an ImageGrabber thread that decodes, resizes and rotates frames into a
 * 12-slot blocking IPLBuffer, which the worker drains into the recorder. Audio frames are recorded
 * after all video frames; then the output is scanned, or deleted if
 * AppFlags.isVideoDeleteConversionProgress was set, and a final notice replaces the progress one.
 * Both threads poll that flag to stop early, progress is published through AppFlags and static
 * fields, and releaseResource resets that state at the end.
 */
package com.bellatra.magicvfly.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.bellatra.magicvfly.mycreations.resizesquare.ActivityResizeSquareCreations;

import java.io.File;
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

public class ServiceVideoResize extends IntentService {
    /**
     * Offset from min, in microseconds, of the last recorded frame; the numerator of the progress
     * percentage.
     */
    public static long processingFrame = 0;
    /**
     * Trimmed length in microseconds (max minus min), the progress denominator; the constructor
     * resets it together with totalTime.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    File dir;
    Thread grabberThread;
    int musicPosition = 0;
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    String outputVideoFile;
    /**
     * Trim bounds, given in the intent in milliseconds and held here in microseconds once
     * onHandleIntent scales them, the unit of FFmpeg grabber timestamps.
     */
    long max;
    long min;
    /**
     * Most recently constructed instance, the one serviceClose stops.
     */
    public static ServiceVideoResize servceobj;
    /**
     * Shared by the worker thread, which consumes entries, and the ImageGrabber thread, which
     * produces them.
     */
    IPLBuffer iplBuffer;
    String orignalaudioFile;
    boolean isOrignalSound = false;
    int progressTemp = 0;
    int prevProgress = 0;
    String inputVideoFile;
    int orientation;
    String inputAudioFile;
    /**
     * Scale code: 5, 4, 3, 2 and 1.5 enlarge both sides; -1.5, -2, -3, -4 and -5 shrink them; any
     * other value keeps the source size.
     */
    double selectedSize=1;

    /**
     * Resets the static progress counters and AppFlags.vidProcess, and registers this instance for
     * serviceClose.
     */
    public ServiceVideoResize() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        percent = 0;
        AppFlags.vidProcess = 0;

    }

    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameGrabber soundGrabber;


    public FFmpegFrameRecorder recorder;
    PowerManager.WakeLock wakeLock;

    /**
     * Whole-number progress percentage derived from processingFrame.
     */
    static int percent = 0;
    /**
     * Size of the probed first picture after resizing, which sets the recorder's frame size.
     */
    int imageWidth, imageHeight;


    /**
     * Runs before the intent is queued. Going foreground with notification id 51016 keeps the
     * export running, and the final notice reuses that id so it replaces this one. The super call
     * hands the intent to onHandleIntent on the worker thread.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {

            // Below Android O there are no channels, so the notice is built with the older
            // constructor and Builder.getNotification.
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor",
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...");

            Notification notifications = builder.getNotification();
            startForeground(51016, notifications);

        }



        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // A SCREEN_DIM lock keeps the CPU and a dimmed screen on for the whole export;
        // releaseResource releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Both threads poll isVideoDeleteConversionProgress as the stop signal, so it is cleared
        // before any work starts; a leftover true value would end this export at once.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;


        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);


        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        selectedSize=intent.getDoubleExtra("selectedSize", 1);

        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = inputVideoFile;

        // Example: extras 2000 and 12000 become 2,000,000 and 12,000,000, a ten-second span in
        // grabber microseconds.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        min = min * 1000;
        max = max * 1000;


        try {
            // Probes the source for the size of its first decodable picture; audio frames convert
            // to null and are skipped. If no picture is found, oldW and oldH are left as they
            // were.
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();
            int tries = 0;
            do {

                IplImage grabbedImage = converter.convert(grabber.grab());
                // The end of the file or a failed grab ends this try, so at most 11 tries are made.
                while (grabbedImage == null) {
                    try {
                        Frame frame = grabber.grab();
                        if (frame == null) break;
                        grabbedImage = converter.convert(frame);
                    } catch (Exception e) {
                        break;
                    }
                }

                if (grabbedImage != null) {
                    oldH = grabbedImage.height();
                    oldW = grabbedImage.width();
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
            grabber = null;
            System.gc();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        System.gc();

        // Default for any selectedSize not matched below, so the output keeps the source size.
        newH = oldH;
        newW = oldW;

        if (selectedSize== 5) {

            newH = oldH *5;
            newW = oldW *5;

        }else if (selectedSize== 4) {

            newH = oldH * 4;
            newW = oldW * 4;

        }else if (selectedSize== 3) {

            newH = oldH *3;
            newW = oldW *3;

        }else if (selectedSize== 2) {

            newH = oldH *2;
            newW = oldW *2;

        }else if (selectedSize== 1.5) {

            newH = (int)(oldH * 1.5);
            newW = (int)(oldW * 1.5);

        }else if (selectedSize== 1) {

            newH = oldH;
            newW = oldW;
        }else if (selectedSize== -1.5) {

            // Multiplies before dividing in integer arithmetic: a 1080x1920 source gives 810x1440
            // here, while 1.5 gives 1620x2880.
            newH = oldH * 3/4 ;
            newW = oldW * 3/4 ;

        }else if (selectedSize== -2) {

            // Integer division truncates: with -2 a 1080x1920 source gives 540x960, and with -5 it
            // gives 216x384.
            newH = oldH /2;
            newW = oldW /2;

        }else if (selectedSize== -3) {

            newH = oldH /3;
            newW = oldW /3;

        }else if (selectedSize== -4) {

            newH = oldH /4;
            newW = oldW /4;

        }else if (selectedSize== -5) {

            newH = oldH /5;
            newW = oldW /5;

        }



        // The sound grabber has to be open before prepareRecorder runs, because that method reads
        // its audio channel count to set up the recorder's audio stream.
        if (inputAudioFile != null)
            prepareSoundGrabber();

        prepareRecorder();

        // Example: with the bounds above, totalVideoTime becomes 10,000,000.
        totalTime += (max - min);
        totalVideoTime = totalTime;

        // Rotation metadata is in degrees; a missing or unparsable value leaves orientation
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ee) {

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


        // Gives the producer thread a moment to open its grabber before the first take.
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        long currentTimestamp = min;
        int emptyCount = 0;
        IplImageWithInfo iplImageWithInfo = null;
        // Consumer loop. It ends when an entry's sourceTime reaches max (the producer's final
        // entry carries max), when the stop flag is set, or after 10 null-image entries in a row;
        // take blocks while the queue is empty.
        while (currentTimestamp < max && !AppFlags.isVideoDeleteConversionProgress) {


            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
            try {
                iplImageWithInfo = iplBuffer.get();
                final IplImage grabbedImage = iplImageWithInfo.iplImages;
                if (grabbedImage == null) {
                    emptyCount = emptyCount + 1;
                    if (emptyCount >= 10) {
                        break;
                    }
                    currentTimestamp = iplImageWithInfo.sourceTime;
                } else {
                    emptyCount = 0;
                    currentTimestamp = iplImageWithInfo.sourceTime;
                    // Entry timestamps are offsets from min, so the output starts at zero.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);
                    recorder.record(converter.convert(iplImageWithInfo.iplImages));
                    // The consumer owns each image it takes and frees its native memory once the
                    // image is recorded.
                    iplImageWithInfo.iplImages.release();
                    processingFrame = iplImageWithInfo.timeStamp;
                }
                // Example: with a 10,000,000 span and a frame at offset 2,500,000, progress is
                // 25.0.
                double progress = ((double) processingFrame * 100) / totalVideoTime;

                double roundedProgress;
                try {
                    // String.format uses the default locale; where the decimal separator is a
                    // comma, parseDouble throws and the value is truncated instead.
                    roundedProgress = Double.parseDouble(String.format("%.1f", progress));
                } catch (Exception ee) {
                    roundedProgress = (int) progress;
                }


                AppFlags.vidProcess = 0;
                percent = (int) roundedProgress;

                // progressVal, read through AppFlags, only moves forward, so a lower percent is
                // not published.
                if (prevProgress <= percent) {
                    AppFlags.progressVal = percent;
                    prevProgress = percent;
                }
                // On every 50th entry, while both values are under 8, prevProgress is stepped up
                // by one; later percents below it are then not published until they catch up.
                progressTemp = progressTemp + 1;
                if (progressTemp == 50) {
                    if (prevProgress < 8 && percent < 8) {
                        prevProgress = prevProgress + 1;
                        percent = prevProgress;
                    }
                    progressTemp = 0;

                }
            } catch (FrameRecorder.Exception e) {
                // A failed record drops that frame and frees its image, and the loop goes on with
                // the next entry.
                if (iplImageWithInfo.iplImages != null) {
                    iplImageWithInfo.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                System.gc();
            } finally {
                // A percent of 0 also matches, so a collection is requested on every entry until
                // progress reaches 1.
                if (percent % 10 == 0)
                {
                    System.gc();
                }
            }
        }
        System.gc();

        // Copies the source's own audio after all video frames when requested; this step is
        // skipped when the export was stopped.
        if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (min > 0)
                        grabber.setTimestamp(min);
                } catch (FrameGrabber.Exception e) {
                }
                // After the seek the grabber sits near min, so the limit is about min plus the
                // recorded video length; example: min 2 s and 10 s of recorded video give about 12
                // s.
                long timeStampLimit = recorder.getTimestamp() + grabber.getTimestamp();
                long grTimeLength = grabber.getLengthInTime();
                while ((grabber.getTimestamp() <= timeStampLimit && grabber.getTimestamp() < grTimeLength) && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        // Only frames without an image are recorded, and vidProcess 1 marks the
                        // audio stage; any exception ends the copy.
                        Frame frame = grabber.grabFrame();
                        if (frame.image == null) {
                            recorder.record(frame);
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
                }
                grabber = null;
            } catch (Exception e) {
            }
        }


        // Loops the music track until it covers the recorded length. Each pass reopens the track,
        // skips to musicPosition and records audio frames, while countTotal sums what earlier
        // passes wrote.
        if (inputAudioFile != null) {
            try {
                long curStamp = 0;
                long prevStamp = 0;
                boolean firstPass = true;
                long countTotal = 0;
                long audioLength = 0;
                long timeStampLimit = 0;
                while (true) {
                    // A fresh grabber on each pass starts the track again from its beginning.
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();

                    }

                    // start audio set as per selected music
                    if (musicPosition > 0) {
                        int emptyFrameCount = 0;
                        curStamp = prevStamp;
                        // musicPosition is in milliseconds, scaled here to grabber microseconds;
                        // skipped frames are dropped, and more than 10 null frames in a row stop
                        // the skip.
                        while (musicPosition * 1000 > curStamp) {

                            Frame avFrame = soundGrabber.grabFrame();
                            prevStamp = soundGrabber.getTimestamp();
                            curStamp = prevStamp;
                            if (avFrame == null) {

                                emptyFrameCount++;

                                if (emptyFrameCount > 10)
                                    break;
                            } else {
                                emptyFrameCount = 0;
                            }

                        }
                    }
                    // end audio set

                    //audio extend
                    if (firstPass) {
                        // Runs once, fixing the track length and the limit; the limit is the
                        // recorder position after the video and any original sound, which is the
                        // length the music has to fill.
                        firstPass = false;
                        audioLength = soundGrabber.getLengthInTime();
                        timeStampLimit = recorder.getTimestamp();
                    }

                    int exceptionCount = 0;
                    // Continues while earlier passes plus this pass's span after the skip stay
                    // within the limit, and the track has not ended. Example: a 30 s video, a 12 s
                    // track and musicPosition 2000 give passes from 2 to 12 s, so countTotal goes
                    // 10, 20, 30 s, and looping stops once it exceeds 30 s.
                    while ((soundGrabber.getTimestamp() + countTotal - curStamp <= timeStampLimit) && (soundGrabber.getTimestamp() < audioLength) && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame frame = soundGrabber.grabFrame();

                            if (frame.image == null) {
                                recorder.record(frame);
                                AppFlags.vidProcess = 1;
                            }
                        } catch (FrameRecorder.Exception e) {
                            // A recorder or grabber failure releases everything through
                            // releaseResource and ends this pass; other exceptions are tolerated
                            // twice, and the third ends the pass.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        }
                        catch (Exception ex){
                            exceptionCount++;
                            if(exceptionCount>2)
                                break;
                        }
                    }

                    // Adds what this pass wrote, measured from its start after the skip. A pass
                    // that adds nothing (a track that does not open, or a start past its end) ends
                    // the looping.
                    countTotal += soundGrabber.getTimestamp() - curStamp;
                    if (countTotal > timeStampLimit || soundGrabber.getTimestamp() <= curStamp)
                        break;
                    // The next pass skips from the start of a reopened track.
                    prevStamp = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // AppFlags.strname holds the output path set by prepareRecorder, so a stopped or
            // failed export leaves no file behind.
            if(AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch(Exception ee ){
        }

        if(AppFlags.isVideoDeleteConversionProgress){
            // Frees the native images still queued after an early stop.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;

        try {

            // Registers the output with the media scanner so that media apps list it.
            scanMediaCard();
        } catch (Exception ee) {

        }
        //notification start

        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name); // The user-visible name of the channel.

        // The message is chosen before releaseResource clears the stop flag; a null recorder means
        // it never started, which marks a failure rather than a stop.
        String msg="Export Successful";
        if(AppFlags.isVideoDeleteConversionProgress){
            msg = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }


        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setContentText(msg);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Same channel id as the foreground notification.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

            mNotificationManager.createNotificationChannel(mChannel);
        }


        // Zero progress values remove the progress bar from the notice.
        builder.setContentText(msg)
                .setProgress(0,0,false);

        builder.setAutoCancel(true);


        // A tap opens the creations screen, with the manifest parent chain declared for
        // MainActivity placed beneath it in the back stack.
        Intent notifyIntent =
                new Intent(this, ActivityResizeSquareCreations.class);



        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(notifyIntent);

        PendingIntent notifyPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(notifyPendingIntent);

        // Uses the same id as the foreground notification, so this notice replaces it.
        mNotificationManager.notify(51016, builder.build());

        // Detached from the ending service, the notice stays.
        stopForeground(false);

        //notification end
        releaseResource();

        // This second scan comes after releaseResource has stopped the recorder and closed the
        // file; the first one ran before that.
        try {

            scanMediaCard();
        } catch (Exception ee) {

        }
    }

    /**
     * Creates the output folders and a file name stamped with the time in milliseconds, then
     * publishes that path in AppFlags.strname for deletion on stop. It then opens the source again
     * and reads a first picture, resized the way the producer resizes frames, whose size fixes the
     * recorder's frame size. A FrameRecorder failure leaves recorder null.
     */
    private void prepareRecorder() {

        String appRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(appRootPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String crPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyResizeVideo";
        dir = new File(crPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ee) {

            }
        }


        FFmpegFrameGrabber grabber = null;
        try {

            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();


            IplImage grabbedImage = converter.convert(grabber.grab());
            while (grabbedImage == null) {
                Frame frame = grabber.grab();
                if (frame == null) break;
                grabbedImage = converter.convert(frame);
            }

            if (grabbedImage != null) {

                if (oldH != newH || oldW != newW) {

                    IplImage resizedImage = IplImage.create(newW, newH, grabbedImage.depth(), grabbedImage.nChannels());

                    opencv_imgproc.cvResize(grabbedImage, resizedImage);
                    grabbedImage = resizedImage;

                }

            }


            imageWidth = grabbedImage.width();
            imageHeight = grabbedImage.height();
            // For rotations other than 0 and 180, width and height are swapped to match the
            // transposed frames the producer delivers; example: a 1920x1080 picture with rotation
            // 90 gives a 1080x1920 recorder.
            if (orientation != 0 && orientation != 180)
            {
                // Audio channels come from the music track if one is given, otherwise from the
                // source when its own sound is kept; with neither, the recorder has no audio
                // stream.
                if (inputAudioFile == null) {
                    if (isOrignalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                    }
                }
                else
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
            }
            else {


                if (inputAudioFile == null) {
                    if (isOrignalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                    }
                }
                else
                recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
            }

            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // frameValue is truncated to a whole number; releaseResource sets it back to 24.0
            // after each export.
            recorder.setFrameRate((int) AppFlags.frameValue);
            // Started here, so onHandleIntent only has to check recorder for null before starting
            // the producer.
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // onHandleIntent takes a null recorder as a failed export and decodes nothing.
            recorder = null;

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            // The probe grabber is closed whether or not the recorder started.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            grabber = null;

        }

    }

    /**
     * Opens the decoder used only by the ImageGrabber thread; a failure is only printed.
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
     * Opens the music file; it is called before prepareRecorder and again at the start of every
     * music pass.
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
     * Called at the end and on a music error. It releases the wake lock and the
     * native grabber and recorder, then resets every AppFlags value this service sets, including
     * frameValue back to 24.
     */
    private void releaseResource() {
        try {
            // Ends the SCREEN_DIM lock taken in onHandleIntent.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (this.inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();
            try {
                if (recorder != null) {
                    // Stopping the recorder flushes it and closes the output file.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }

        } catch (FrameGrabber.Exception e) {


        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24.0;
        AppFlags.vidProcess = 0;

    }

    /**
     * Asks the media scanner to index the output path; its callback clears
     * isVideoConversionProgress again once scanning ends.
     */
    private void scanMediaCard() {
        try {

            MediaScannerConnection.scanFile(this.getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;

                        }
                    });


        } catch (Exception ee) {
        }


    }

    /**
     * Stops the instance most recently stored in servceobj.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path and deletes the file, then
     * rescans the path on a new thread so the media index drops it.
     */
    private void deleteFileFromSDCard(final String strName) {

        getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{strName});


        File file = new File(strName);
        if (file.exists()) {
            file.delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{strName}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

            }
        }).start();
    }

    /**
     * One queue entry. timeStamp is the offset from min given to the recorder. sourceTime is the
     * absolute stream position compared with max. A null image marks a frame that could not be
     * read.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long sourceTime;

        public IplImageWithInfo(IplImage iplImages, long timeStamp, long sourceTime) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.sourceTime = sourceTime;
        }
    }

    /**
     * Bounded handoff between the two threads. put blocks once 12 entries are waiting, which caps
     * how many native images are held at once, and get blocks while the queue is empty.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImageWithInfo) throws InterruptedException {
            this.queue.put(iplImageWithInfo);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return this.queue.take();
        }

        /**
         * Drains only the entries present when called, so take does not wait, and frees each image
         * it takes.
         */
        public void releaseQueue(){
            int count = queue.size();
            for( short i=0;i<count;i++){
                try {
                    IplImageWithInfo iplImageWithInfo = this.queue.take();
                    if (iplImageWithInfo.iplImages != null) {
                        iplImageWithInfo.iplImages.release();
                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Producer thread: decodes frames from min with its own grabber, resizes and rotates each
     * picture, and queues it with its offset and source position.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            final OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

            // Each thread keeps its own grabber, and this one is closed when the producer ends.
            prepareImageGrabber();

            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Seeks only for a positive min; the grabber then continues from near that point.
                if (min != 0 && min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {
            }
            long currentTimestamp = min;
            int emptyCount = 0;
            while (currentTimestamp < max && !AppFlags.isVideoDeleteConversionProgress) {
                try {

                    IplImage grabbedImage = null;
                    IplImage ipl = null;
                    IplImage resizedImage = null;
                    Frame frame = null;
                    try {
                        frame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception ex) {
                        // retry once before giving up
                        frame = imageGrabber.grab();
                    }

                    // Audio frames are skipped without an entry. A null frame adds a null-image
                    // entry carrying the last position, and 10 such frames in a row end decoding;
                    // audio frames do not reset that count.
                    if ((frame == null) || (frame.audioChannels >= 1)) {
                        if (frame == null) {
                            emptyCount = emptyCount + 1;
                            this.iplBuffer.put(new IplImageWithInfo(null, 0, currentTimestamp));
                            if (emptyCount >= 10) {
                                break;
                            }
                        }
                        continue;
                    }

                    ipl = converter.convert(frame);


                    if (ipl != null) {
                        // Resizes to the size computed in onHandleIntent whenever it differs from
                        // the probed size.
                        if (oldH != newH || oldW != newW) {
                            resizedImage = IplImage.create(newW, newH, ipl.depth(), ipl.nChannels());
                            opencv_imgproc.cvResize(ipl, resizedImage);
                            ipl = resizedImage;
                        }

                    }


                    // Position after this grab; videoTS is its offset from min, clamped at zero
                    // for frames decoded just before min. Example: min 2,000,000 and a frame at
                    // 1,960,000 give 0.
                    currentTimestamp = imageGrabber.getTimestamp();
                    long videoTS = currentTimestamp - min;
                    if (videoTS < 0) {
                        videoTS = 0;
                    }

                    if (ipl == null) {
                        emptyCount = emptyCount + 1;
                        this.iplBuffer.put(new IplImageWithInfo(null, 0, currentTimestamp));
                        if (emptyCount >= 10) {
                            break;
                        }
                        continue;
                    }
                    emptyCount = 0;
                    grabbedImage = ipl;
                    // Every frame is rotated by a quarter turn first; 0 and 180 degree videos get a second quarter turn
                    IplImage transpose_image = IplImage.create(grabbedImage.height(), grabbedImage.width(), grabbedImage.depth(), grabbedImage.nChannels());
                    // A transpose followed by a flip around the vertical axis (code 1) turns the
                    // picture a quarter turn clockwise; a flip around the horizontal axis (code
                    // 0), used for 270, turns it counterclockwise instead.
                    opencv_core.cvTranspose(grabbedImage, transpose_image);
                    if (orientation == 270) {
                        opencv_core.cvFlip(transpose_image, transpose_image, 0);
                    } else {
                        opencv_core.cvFlip(transpose_image, transpose_image, 1);
                    }
                    // For 90 and 270 the single turn is the result, and the consumer frees it
                    // after recording.
                    if (orientation != 0 && orientation != 180) {
                        this.iplBuffer.put(new IplImageWithInfo(transpose_image, videoTS, currentTimestamp));
                    } else {
                        // For 0 the second turn is counterclockwise and undoes the first; for 180
                        // both turns are clockwise, which makes a half turn. The intermediate
                        // image is freed here.
                        IplImage rotated_image = IplImage.create(transpose_image.height(), transpose_image.width(), transpose_image.depth(), transpose_image.nChannels());
                        opencv_core.cvTranspose(transpose_image, rotated_image);
                        if (orientation == 180) {
                            opencv_core.cvFlip(rotated_image, rotated_image, 1);
                        } else {
                            opencv_core.cvFlip(rotated_image, rotated_image, 0);
                        }
                        this.iplBuffer.put(new IplImageWithInfo(rotated_image, videoTS, currentTimestamp));
                        transpose_image.release();
                    }
                    // The resized copy only served as the rotation source and is freed; the queued
                    // image is a separate allocation.
                    if (resizedImage != null) {
                        try {
                            resizedImage.release();
                        } catch (Exception e) {
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    // The recorder stays with the encoding loop, which releases it when it ends.
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    // An interrupted put drops that frame, and decoding goes on.
                    e.printStackTrace();
                }
            }
            // Whatever ended the loop, an entry at max ends the encoding loop, so it never waits
            // on an empty queue.
            try {
                this.iplBuffer.put(new IplImageWithInfo(null, 0, max));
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
     * On Android O and later, creates the high-importance channel and starts the foreground with
     * an ongoing notice that opens ActivityProgressShow; on these versions the channel's
     * importance, not setPriority, decides how the notice is shown.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground()
    {


        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Later setter calls replace earlier ones, so the second small icon and title are the ones
        // used.
        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setContentText("Exporting Video...")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(51016, notification);
    }
}
