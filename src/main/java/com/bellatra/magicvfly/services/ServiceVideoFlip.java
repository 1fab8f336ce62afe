/*
 * Re-encodes a trimmed range of a video into a new MP4 on external storage. Frames are turned to
 * match the source's rotation metadata and can also be mirrored, and the output gets either the
 * source's own audio or a looped music track. onHandleIntent reads the request, measures the first
 * video frame and opens the recorder through prepareRecorder, then starts ImageGrabber on its own
 * thread. That producer decodes, resizes and rotates frames into the bounded IPLBuffer, while the
 * handler thread takes, mirrors and records them. Audio is written only after all video;
 * releaseResource then finishes the file and a completion notification is posted. Progress,
 * cancellation and the output path are shared through static AppFlags fields, and both threads
 * poll the cancel flag.
 */
package com.bellatra.magicvfly.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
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
import com.bellatra.magicvfly.mycreations.rotateflip.ActivityRotateFlipCreations;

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

/**
 * One instance handles its intents one at a time on the IntentService worker thread, with a second
 * thread only for decoding. The static members carry progress and a handle for stopping the
 * service beyond any single instance.
 */
public class ServiceVideoFlip extends IntentService {

    /**
     * imageGrabber is opened and read only by the producer thread. soundGrabber reads the music
     * file and is closed and reopened for each looping pass.
     */
    public FFmpegFrameGrabber imageGrabber,soundGrabber;
    public FFmpegFrameRecorder recorder;
    /**
     * inputAudioFile is the music track; when it is null, no music stage runs and the recorder
     * takes its channel count from the source video.
     */
    String inputVideoFile,outputVideoFile,inputAudioFile,inputAudioFileorignal;
    int musicPosition=0;
    int imageWidth;
    /**
     * orientation holds the rotation metadata in degrees. It stays 0 when the metadata is missing
     * or cannot be parsed, which leaves frames unturned.
     */
    int imageHeight,orientation;
    boolean flag=false;
    /**
     * old* is the source frame size taken from the first video frame; new* is the size frames are
     * scaled to, equal to old* when no scaling applies.
     */
    int oldH=0,oldW=0,newH=0,newW=0;
    PowerManager.WakeLock wakeLock;
    public static  ServiceVideoFlip servceobj ;
    /**
     * processingFrame is the output time in microseconds, counted from the trim start; it is the
     * numerator of the progress percentage.
     */
    public static long processingFrame = 0;
    /**
     * totalVideoTime is the trimmed length in microseconds and the denominator of the percentage;
     * the constructor zeroes it together with the other statics.
     */
    static long totalVideoTime=0,totalTime=0;
    boolean isOrignalSound =false;
    /**
     * min and max are the trim bounds, converted to microseconds before use.
     */
    long min,max;
    /**
     * prevProgress is the last percentage published to AppFlags.progressVal. Smaller values are
     * not published, so the shown value does not drop within a stage.
     */
    int progressTemp=0,prevProgress=0;
    static int percent;
    Thread grabberThread;
    /**
     * rotationDeg selects the mirror applied by the consumer: 90 mirrors left to right, 180 top to
     * bottom, and 0 leaves frames unchanged.
     */
    int rotationDeg=0;


    /**
     * Statics outlive instances, so each new service resets the counters; servceobj always points
     * at the newest instance, which serviceClose stops.
     */
    public ServiceVideoFlip() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime=0;
        totalTime=0;
        servceobj = this;
        percent=0;
        AppFlags.vidProcess = 0;

    }


    /**
     * Promotes the service to the foreground before super queues the intent for onHandleIntent.
     * Both branches use id 51016, which the completion notice later reuses.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher,
                    "Video Editor",
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            startForeground(51016, new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...")
                    .getNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        // The channel id is the same one the completion notification is posted on.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification =
                new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setContentText("Exporting Video...")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setPriority(Notification.PRIORITY_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
        // Must run soon after the service is started in the foreground, or the platform stops the
        // app; doing it in onStartCommand meets that.
        startForeground(51016,notification);

    }


    /**
     * Runs on the worker thread and does the whole export in a fixed order: measure the source,
     * open the music and the recorder, record video frames from the producer, add original sound
     * or music, then clean up and notify.
     */
    protected void onHandleIntent(Intent intent) {


        // The screen-dim wake lock keeps the device awake for the whole export; releaseResource
        // releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        AppFlags.isVideoConversionProgress=true;
        AppFlags.isVideoDeleteConversionProgress=false;
        // The extras carry the source path, optional music path, music start offset, mirror mode,
        // original-sound switch and trim bounds.
        inputVideoFile=intent.getStringExtra("videoUri");
        inputAudioFile=intent.getStringExtra("audioUri");
        musicPosition=intent.getIntExtra("musicPosition",0);
        rotationDeg = intent.getIntExtra("rotation",0);
        isOrignalSound =intent.getBooleanExtra("isOrignalSound",false);
        OpenCVFrameConverter.ToIplImage iplConverter = new OpenCVFrameConverter.ToIplImage();
        FFmpegFrameGrabber grabber;
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min",0);
        max = intent.getLongExtra("max",0);
        // Multiplying by 1000 turns milliseconds into the microseconds that FFmpegFrameGrabber
        // timestamps use; for example, 2500 becomes 2,500,000.
        min = min*1000;
        max = max*1000;
        try {
            // This grabber only measures the frame size and is closed right after; recording reads
            // through other grabbers.
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            // Leading audio frames convert to null, so grabbing continues until the first video
            // frame gives the source size, or the end of the file.
            Frame frame = grabber.grab();
            IplImage iplImage = iplConverter.convert(frame);

            // read the original frame size from the first video frame
            while (iplImage==null) {
                try {
                    frame = grabber.grab();
                    if (frame == null) break;

                    iplImage = iplConverter.convert(frame);
                } catch (Exception e1) {
                }
            }
            // If the file yields no video frame, oldW and oldH stay 0 and the size check below
            // does no scaling.
            if(iplImage!=null){
                oldH = iplImage.height();
                oldW = iplImage.width();
            }
            try
            {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e)
            {
                e.printStackTrace();

            }


            System.gc();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

        System.gc();
        // Squares and videos whose shorter side is under 720 keep their size; only the two
        // branches below change it.
        newH = oldH;
        newW = oldW;
        // scale large videos down so the shorter side is 640
        if(oldH>oldW&&oldW>=720){
            newW = 640;
            // Example: a 1080×1920 portrait source becomes 640 wide and 640*1920/1080 = 1137 high,
            // since integer division drops the fraction.
            newH = newW*oldH/oldW;
        }else if(oldW>oldH&&oldH>=720){

            newH = 640;
            // Example: a 1920×1080 landscape source becomes 1137×640.
            newW = newH*oldW/oldH;
        }
        // The music grabber has to be open before prepareRecorder, which reads its channel count.
        if(inputAudioFile!=null) {

            prepareSoundGrabber();
        }
        prepareRecorder();

        // The trimmed length is the progress denominator; for example, a range of 2 s to 12 s
        // gives 10,000,000 µs.
        totalTime+=max-min;
        totalVideoTime = totalTime;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Orientation has to be known before ImageGrabber starts, because the producer
                // chooses its rotation from it.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
            }
        }

        iplBuffer = new IPLBuffer();
        // The producer and this loop share iplBuffer: the producer puts frames and the loop takes
        // them, so neither holds more than the queue's capacity.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing can be written: no frame is decoded, and the export
        // ends the way a cancelled one does and is reported as failed.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        } else {
            grabberThread.start();
        }
        try {
            // This brief head start is not needed for correctness, because take blocks until an
            // entry arrives.
            Thread.sleep(30);
        }catch (InterruptedException e){

        }

        // currentTimestamp follows the source time of each entry taken. The producer's final entry
        // carries max, which ends this loop even after an early stop.
        long currentTimestamp = min;
        int emptyCount = 0;
        while (currentTimestamp<max) {

            if(AppFlags.isVideoDeleteConversionProgress){
                break;
            }

            try {
                // The 20 ms pause is paid for every entry; a 10 s clip at 30 fps (300 frames)
                // spends at least 6 s in it.
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
            IplImageWithInfo iplImageWithInfo = null;

            try
            {
                // take blocks while the queue is empty, so this thread waits on the producer
                // instead of spinning.
                iplImageWithInfo = iplBuffer.get();
                IplImage image = iplImageWithInfo.iplImages;
                if(image!=null) {
                    emptyCount = 0;

                    currentTimestamp = iplImageWithInfo.sourceTime;
                    // The recorder gets the trim-relative time, so the output starts at zero
                    // whatever min is.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);

                    IplImage flippedImage = null;
                    // cvFlip code 1 flips around the vertical axis (left-right), and code 0 around
                    // the horizontal axis (top-bottom); each flip is done in place on the frame
                    // the producer made.
                    if(rotationDeg==0){
                        flippedImage = iplImageWithInfo.iplImages;
                    }else if(rotationDeg==90){
                        flippedImage = iplImageWithInfo.iplImages;
                        opencv_core.cvFlip(flippedImage, flippedImage, 1);
                    }else if(rotationDeg==180){
                        flippedImage = iplImageWithInfo.iplImages;
                        opencv_core.cvFlip(flippedImage, flippedImage, 0);
                    }
                    recorder.record(iplConverter.convert(flippedImage));
                    // The consumer owns each frame it takes and releases its native memory once
                    // the frame is recorded.
                    iplImageWithInfo.iplImages.release();
                    flippedImage.release();
                    processingFrame = iplImageWithInfo.timeStamp;

                }else {
                    // Empty entries come from failed or missing frames. Ten in a row stop
                    // recording, the same limit after which the producer gives up.
                    emptyCount++;
                    if(emptyCount>=10){
                        break;
                    }else {
                        currentTimestamp = iplImageWithInfo.sourceTime;
                    }
                }

                // Example: with totalVideoTime 10,000,000 and processingFrame 2,500,000, progress
                // is 25.0 and percent becomes 25.
                double processedTimes100 = processingFrame * 100.0;

                double progress = processedTimes100 / totalVideoTime;
                try{
                    // String.format rounds to one decimal in the default locale. Where that locale
                    // writes a comma, parsing throws and the value is truncated instead.
                    progress = Double.parseDouble(String.format("%.1f", progress));

                }catch (Exception e){
                    progress = (int)progress;
                }
                // vidProcess is 0 while video is recorded and 1 during the original-sound stage,
                // which tells the two stages apart.
                AppFlags.vidProcess = 0;
                percent = (int)progress;
                if(prevProgress<=percent) {

                    AppFlags.progressVal = percent;
                    prevProgress = percent;
                }
                progressTemp++;
                // nudge the progress forward while it is still at the very start
                if(progressTemp==50){
                    if((prevProgress<8)&&(percent<8)) {
                        prevProgress++;
                        percent = prevProgress;
                    }
                    progressTemp=0;
                }

            }catch (InterruptedException e){
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                // On a recording error the frame is released and the loop goes on with the next
                // entry, so one bad frame does not end the export.
                if (iplImageWithInfo.iplImages!=null)
                    iplImageWithInfo.iplImages.release();
                e.printStackTrace();
                System.gc();
            }finally
            {
                if(percent%10==0)
                    System.gc();

            }

        }
        System.gc();

        // Original sound is copied only after every video frame has been written, and never after
        // a cancel.
        if(isOrignalSound){
            if(!AppFlags.isVideoDeleteConversionProgress) {
                try {
                    grabber = new FFmpegFrameGrabber(inputVideoFile);
                    try {
                        grabber.start();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                    // Seeking to the trim start lines the audio up with the first recorded frame.
                    if (this.min > 0) {
                        grabber.setTimestamp(this.min);
                    }
                    // The stop time is the recorded video length plus the position after seeking.
                    // A seek landing at 2,000,000 with 8,000,000 µs of video stops the copy at
                    // 10,000,000.
                    long stoptime = recorder.getTimestamp() + grabber.getTimestamp();
                    Frame audioFrame;
                    long lengthInTime = grabber.getLengthInTime();
                    // Resetting prevProgress lets this stage publish its own percentages, which
                    // start again from 0.
                    prevProgress = 0;
                    while (grabber.getTimestamp() <= stoptime && grabber.getTimestamp() < lengthInTime && !AppFlags.isVideoDeleteConversionProgress) {

                        try {
                            audioFrame = grabber.grabFrame();
                            // Video frames from the same stream are skipped; only audio frames are
                            // written.
                            if (audioFrame.image != null) {
                                continue;
                            }
                            recorder.record(audioFrame);
                            AppFlags.vidProcess =1;
                            processingFrame = grabber.getTimestamp() - this.min;

                            double processedTimes100 = processingFrame * 100.0;

                            double progress = processedTimes100 / totalVideoTime;
                            try{
                                progress = Double.parseDouble(String.format("%.1f", progress));

                            }catch (Exception e){
                                progress = (int)progress;
                            }


                            percent = (int)progress;
                            if(prevProgress<=percent) {

                                AppFlags.progressVal = percent;
                                prevProgress = percent;
                            }

                        } catch (FrameGrabber.Exception e) {
                            // Any failure while grabbing or recording, from either catch, ends the
                            // audio copy and keeps what was written.
                            break;
                        } catch(Exception e) {
                            break;
                        }
                    }
                    try {
                        grabber.stop();

                        grabber.release();

                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Music is written after the video and any original sound, looping the track until the
        // music covers the recorded video length.
        if(inputAudioFile!=null) {
            try {

                long mainVideoRecordedTime = 0;
                long audioSourceRecorded = 0;
                long musicTimeStamp = 0;
                long musicRecordingEndTime = 0;
                boolean firstPass = true;

                // loop the music track until it covers the whole recorded video
                do {
                    if(inputAudioFile!=null){
                        try
                        {
                            // Each pass closes and reopens the track, so reading starts again from
                            // its beginning.
                            if(soundGrabber!=null)
                            {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                System.gc();

                            }
                        } catch (FrameGrabber.Exception e)
                        {
                        }
                        prepareSoundGrabber();
                    }

                    // musicPosition*1000 is compared with microsecond timestamps, so musicPosition
                    // is taken as milliseconds. The frames up to that point are read and dropped,
                    // and musicTimeStamp ends at the offset reached.
                    if (musicPosition > 0) {
                        musicTimeStamp = 0;
                        int nullAudio = 0;
                        Frame audioFrame;
                        while ((musicPosition * 1000) > musicTimeStamp) {
                            audioFrame = soundGrabber.grabFrame();
                            musicTimeStamp = soundGrabber.getTimestamp();
                            if (audioFrame == null) {
                                nullAudio++;
                                // More than ten null frames in a row end the skip, so an offset
                                // past the end of the track cannot loop forever.
                                if (nullAudio > 10) {
                                    break;
                                }
                            } else {
                                nullAudio = 0;
                            }
                        }
                    }
                    // The track length and the target length are fixed on the first pass; the
                    // recorder timestamp then equals the length of the video already written.
                    if (firstPass) {
                        musicRecordingEndTime = soundGrabber.getLengthInTime();
                        mainVideoRecordedTime = recorder.getTimestamp();
                        firstPass = false;
                    }
                    int errCount = 0;
                    // Audio written so far is the earlier passes' total plus this pass's position
                    // minus its offset. Writing goes on while that stays within the video length,
                    // before the track's end and without a cancel.
                    while ((( soundGrabber.getTimestamp()+audioSourceRecorded) - musicTimeStamp )<= mainVideoRecordedTime &&
                            soundGrabber.getTimestamp() < musicRecordingEndTime && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame audioFrame = soundGrabber.grabFrame();
                            if (audioFrame.image == null) {
                                recorder.record(audioFrame);
                            }

                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                            // A recorder or grabber error closes everything through
                            // releaseResource, so nothing more can be written in later passes.
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            // Other exceptions are tolerated twice per pass; the third ends that
                            // pass.
                            errCount++;
                            if (errCount > 2) {
                                break;
                            }
                        }
                    }
                    // Worked example: a 12 s track skipped by 2 s adds about 10 s per pass, so a
                    // 25 s video needs at least three passes. A pass that adds nothing (a track
                    // that does not open, or a start past its end) ends the looping.
                    audioSourceRecorded = audioSourceRecorded + (soundGrabber.getTimestamp() - musicTimeStamp);

                }while(audioSourceRecorded <= mainVideoRecordedTime && soundGrabber.getTimestamp() > musicTimeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try
        {
            // After a cancel, the partly written file named in AppFlags.strname is removed from
            // disk and from the media store.
            if(AppFlags.isVideoDeleteConversionProgress)
                deleteFileFromSDCard(AppFlags.strname);
        }catch (Exception e){}

        // Frames the producer left in the queue after a cancel are released here.
        if(AppFlags.isVideoDeleteConversionProgress)
            iplBuffer.releaseQueue();
        AppFlags.isVideoConversionProgress=false;

        try
        {
            // The scan runs again after releaseResource, once the recorder has finished the file.
            scanMediaCard();
        }catch (Exception e){}
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String appname = getString(R.string.app_name);
        String message="Export Successful";
        if(AppFlags.isVideoDeleteConversionProgress){
            // A null recorder means prepareRecorder could not start one, so the cancel flag set
            // for that case is reported as a failure.
            message = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }else {
            message = "Export Successful";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(message);
        NotificationManager notificationManager = (NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appname, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder.setContentText(message)
                .setProgress(0,0, false);
        builder.setAutoCancel(true);

        // Tapping the notice opens the rotate-and-flip creations list, with MainActivity placed
        // below it in the back stack.
        Intent notifyIntent = new Intent(this, ActivityRotateFlipCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notifyIntent);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);


        // The completion notice reuses the foreground notification id; detached from the ending
        // service, it stays.
        notificationManager.notify(51016, builder.build());
        // Passing false takes the service out of the foreground but leaves the notice just posted.
        stopForeground(false);
        // Stopping the recorder here finishes the output file; the music path may already have
        // done this on an error.
        releaseResource();
        try
        {
            scanMediaCard();
        }catch (Exception e){}

    }
    /**
     * dir ends up as the output folder that prepareRecorder creates.
     */
    File dir;
    String fname;

    /**
     * Creates the output folders and file name, works out the output frame size and starts the
     * recorder. Any FrameRecorder error leaves recorder null, which onHandleIntent treats as an
     * export that cannot run.
     */
    private void prepareRecorder() {
        String strMainFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor";
        dir = new File(strMainFolderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        strMainFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/CE_VideoEditor/MyFlipVideo";
        dir = new File(strMainFolderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name uses the current time in milliseconds; publishing it in AppFlags.strname is
        // what lets a cancel delete the file.
        outputVideoFile=dir.getAbsolutePath()+"/CE_Video_"+System.currentTimeMillis()+".mp4";
        AppFlags.strname = outputVideoFile;

        FFmpegFrameGrabber grabber = null;
        OpenCVFrameConverter.ToIplImage iplConverter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
            }
        }

        try {
            iplConverter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            Frame frame = grabber.grab();
            IplImage iplImage = iplConverter.convert(frame);
            while (iplImage==null)
            {
                frame = grabber.grab();
                if (frame == null) break;
                iplImage = iplConverter.convert(frame);
            }
            // Resizing one frame gives the output size, which equals newW×newH; without scaling
            // the decoded size is used.
            if(iplImage!=null&&(oldH!=newH||oldW!=newW)){

                IplImage resizedImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());

                opencv_imgproc.cvResize(iplImage, resizedImage);
                imageWidth = resizedImage.width();
                imageHeight = resizedImage.height();


            }else {
                imageWidth = iplImage.width();
                imageHeight = iplImage.height();

            }
            // For 90 and 270 the producer transposes every frame, so the recorder gets width and
            // height swapped: a 1920×1080 source with rotation 90, scaled to 1137×640, records at
            // 640×1137.
            if (orientation != 0 && orientation != 180) {
                if (inputAudioFile == null) {
                    // The channel count follows the audio that will be recorded: the music track
                    // when one is set, otherwise the source video.
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            }

            FFmpegLogCallback.set();
            // Output is MPEG-4 video in an MP4 container at 3 Mbit/s. The frame rate comes from
            // AppFlags.frameValue, which releaseResource sets back to 24 after each export.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            int frameRate= (int)AppFlags.frameValue;
            recorder.setFrameRate(frameRate);
            // Starting the recorder opens the output file; frames are written to it only after
            // this succeeds.
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // A null recorder makes onHandleIntent skip decoding and report the export as failed.
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {


            // The measuring grabber is closed on every path.
            try
            {
                grabber.stop();

                grabber.release();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Opens the decoder the producer thread reads from. A failed start is only logged, and the
     * grabs that follow fail into the producer's retry and stop logic.
     */
    private void prepareImageGrabber(){
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shared cleanup, run at the end and on a music error. It releases the wake
     * lock, closes the music grabber and recorder, and resets the flags other screens read.
     */
    private void releaseResource(){
        try
        {
            if(wakeLock.isHeld())
                wakeLock.release();
            if(inputAudioFile!=null)
            {
                if(soundGrabber !=null)
                {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            System.gc();

            try
            {
                if(recorder!=null)
                {
                    // Stopping flushes the remaining encoded data and writes the container
                    // trailer; before this the MP4 is incomplete.
                    recorder.stop();
                    recorder.release();
                }

            }catch(FrameRecorder.Exception e){}



        } catch (FrameGrabber.Exception e)
        {

        }
        AppFlags.isVideoConversionProgress=false;
        AppFlags.isVideoDeleteConversionProgress=false;
        // The frame rate setting and the stage flag return to their defaults for the next export.
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Registers the output with the media scanner so the gallery can list it; when the scan
     * finishes, the callback clears the in-progress flag again.
     */
    private void scanMediaCard() {
        try
        {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]
                            {outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress=false;
                        }
                    });
        }catch (Exception e){

        }
    }




    /**
     * Opens the music track from its start; a failed start is only logged.
     */
    private void prepareSoundGrabber(){

        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops whichever instance was constructed last, through the static handle.
     */
    public static void serviceClose(){
        servceobj.stopSelf();
    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, then scans
     * the path again on a new thread so the media index matches the disk.
     */
    private void deleteFileFromSDCard(final String filePath) {
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoFlip.this.getApplicationContext(), new String[]{filePath},
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        });
        thread.start();
    }


    /**
     * Created anew for each request in onHandleIntent; it links the producer thread with the
     * recording loop.
     */
    IPLBuffer iplBuffer;
    /**
     * One queue entry. timeStamp is the frame time relative to the trim start and is what the
     * recorder gets. sourceTime is the absolute decoder time the consumer uses to advance toward
     * max. A null image marks a failed or missing frame.
     */
    private class IplImageWithInfo
    {
        IplImage iplImages;
        long timeStamp;
        long sourceTime;

        public IplImageWithInfo(IplImage iplImages, long timeStamp,long sourceTime) {
            this.iplImages = iplImages;
            this.timeStamp = timeStamp;
            this.sourceTime = sourceTime;

        }
    }
    /**
     * Holds at most 12 entries. put blocks when the queue is full and take when it is empty, so
     * decoding cannot run more than 12 frames ahead of encoding and native memory stays bounded.
     */
    private class IPLBuffer
    {
        private final static int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue =new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo image) throws InterruptedException
        {
            queue.put(image);
        }

        public IplImageWithInfo get() throws InterruptedException
        {
            IplImageWithInfo image = queue.take();
            return image;
        }
        /**
         * Drains the queue, releasing the native image of each entry that has one; used after a
         * cancel so no frame is left unreleased.
         */
        public void releaseQueue(){

            IplImageWithInfo entry = null;

            while (!queue.isEmpty())
            {
                try
                {
                    entry = queue.take();
                    if(entry.iplImages!=null)
                        entry.iplImages.release();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The producer: it decodes from min to max, scales to newW×newH, rotates by orientation and
     * queues each frame with its timestamps, ending with an entry at max.
     */
    private class ImageGrabber implements Runnable
    {
        IPLBuffer iplBuffer;
        public ImageGrabber(IPLBuffer iplBuffer)
        {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run()
        {

            OpenCVFrameConverter.ToIplImage iplConverter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            try {
                // The grabber is opened on this thread, and the short pause comes before seeking.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try{
                // Seeking only happens for a positive trim start; a failed seek is ignored and
                // decoding starts at the beginning.
                if(min!=0 && min>0)
                    imageGrabber.setTimestamp(min);

            }catch (Exception e){}
            long sourceTime = min;
            int errorCounter = 0;
            IplImage resizedImage = null;
            IplImage transposedImage = null;
            while (sourceTime<max)
            {
                if(AppFlags.isVideoDeleteConversionProgress){
                    break;
                }
                try {
                    Frame frame = null;
                    // A failed grab is retried once; a second failure ends decoding.
                    try {
                        frame = imageGrabber.grab();
                    }catch (FrameGrabber.Exception e1){
                        try {
                            frame = imageGrabber.grab();
                        }catch (FrameGrabber.Exception e2){
                            e2.printStackTrace();
                            break;
                        }
                    }

                    // Frames that carry audio channels are skipped without an entry, so only video
                    // frames reach the queue.
                    if (frame!=null && frame.audioChannels<1 ) {
                        IplImage iplImage = iplConverter.convert(frame);

                        if(iplImage!=null&&(oldH!=newH||oldW!=newW)){
                            resizedImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
                            opencv_imgproc.cvResize(iplImage, resizedImage);
                            iplImage = resizedImage;
                        }

                        sourceTime = imageGrabber.getTimestamp();
                        long recordTimeStamp = sourceTime - min;
                        // Seeking can land a little before min; for example, a frame at 1,960,000
                        // with min 2,000,000 gives -40,000, clamped to 0.
                        if(recordTimeStamp<0)
                            recordTimeStamp=0;
                        if(iplImage!=null) {
                            errorCounter = 0;
                            try {
                                // On OutOfMemoryError the allocation is retried once after a
                                // garbage collection; a second failure is not caught here.
                                transposedImage =IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
                            }catch (OutOfMemoryError e){
                                System.gc();
                                transposedImage =IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
                            }

                            // A transpose followed by a flip around the vertical axis turns the
                            // frame 90° clockwise; followed by a flip around the horizontal axis
                            // (used for 270), 90° counterclockwise.
                            opencv_core.cvTranspose(iplImage, transposedImage);
                            if (orientation !=270) {
                                opencv_core.cvFlip(transposedImage, transposedImage, 1);
                            } else {
                                opencv_core.cvFlip(transposedImage, transposedImage, 0);
                            }

                            // For 0 the second transpose and flip turn the frame back
                            // counterclockwise, undoing the first turn. For 180 they turn it
                            // clockwise again, so the frame ends up turned 180°.
                            if (orientation == 0 || orientation == 180) {
                                // transpose back so the frame keeps its original orientation
                                IplImage rotatedImage =IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());
                                opencv_core.cvTranspose(transposedImage, rotatedImage);
                                if (orientation != 180) {
                                    opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                                } else {
                                    opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                                }

                                // The intermediate image is released once the final one is queued;
                                // from here on the consumer owns the queued image.
                                iplBuffer.put(new IplImageWithInfo(rotatedImage, recordTimeStamp,sourceTime));
                                transposedImage.release();
                            } else {
                                iplBuffer.put(new IplImageWithInfo(transposedImage, recordTimeStamp,sourceTime));
                            }
                            // The scaled copy is released once the rotated image holds its pixels.
                            if(resizedImage!=null)
                                try
                                {
                                    resizedImage.release();
                                }
                                catch (Exception e){

                                }

                        }else {
                            // an empty entry lets the consumer count missing frames
                            errorCounter++;
                            // errorCounter counts failures in a row and is reset by any good
                            // frame, matching the consumer's own limit of ten empty entries.
                            iplBuffer.put(new IplImageWithInfo(null, 0, sourceTime));
                        }
                    }else {
                        if(frame == null) {
                            errorCounter++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, sourceTime));
                        }
                    }

                    // Ten failures in a row stop decoding; the entry at max that follows still
                    // ends the consumer.
                    if(errorCounter>=10){
                        break;
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Whatever ended the loop, an entry at max ends the consumer's loop, so it never waits
            // on an empty queue.
            try {
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The decoder is closed on this thread, after the final entry has been queued.
            try {imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }
    }

}
