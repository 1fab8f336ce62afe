/*
 * Exports a trimmed, rotated copy of a video as an MP4 from a background IntentService, then
 * appends either the source's own audio or a looped music file. onStartCommand posts a foreground
 * notification. onHandleIntent reads the first video frame to get the size, picks a possibly
 * smaller target size and opens the recorder. It also starts an ImageGrabber thread that decodes,
 * resizes and orientation-corrects frames into a 12-slot IPLBuffer. The worker thread takes those
 * entries, applies the requested rotation, records them and publishes progress through AppFlags.
 * AppFlags.isVideoDeleteConversionProgress is the cancel flag that the decoding and recording
 * loops poll.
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
import org.bytedeco.opencv.opencv_core.IplImage;

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoRotate extends IntentService {

    /**
     * Set by the constructor, so the static serviceClose can reach the running instance; it holds
     * whichever instance was constructed last.
     */
    public static ServiceVideoRotate servceobj;
    /**
     * imageWidth and imageHeight are the first frame's size after any downscale, as measured in
     * prepareRecorder. orientation is the container's rotation metadata in degrees and stays 0
     * when it cannot be read.
     */
    int imageWidth, imageHeight,musicPosition = 0,orientation;
    /**
     * Trim range in microseconds, derived from millisecond extras in onHandleIntent; both the
     * producer and consumer loops stop once the source time reaches max.
     */
    long min,max;
    /**
     * inputAudioFile is non-null only when a separate music file was passed; its presence selects
     * the music passes and which grabber supplies the recorder's audio channel count.
     */
    String inputVideoFile = null,outputVideoFile = null,inputAudioFile = null,inputAudioFileorignal = null;
    public FFmpegFrameRecorder recorder;
    Thread grabberThread;
    /**
     * soundGrabber reads the music file and is reopened on every music pass; imageGrabber is
     * opened and used only on the ImageGrabber thread.
     */
    public FFmpegFrameGrabber soundGrabber,imageGrabber;
    PowerManager.WakeLock wakeLock;
    IPLBuffer iplBuffer;
    File dir;
    boolean b = false;
    /**
     * oldW and oldH come from the first decoded video frame and stay 0 if none is found; newW and
     * newH equal them unless the downscale rule in onHandleIntent applies.
     */
    int oldH = 0,oldW = 0,newH = 0,newW = 0;
    boolean isOrignalSound =false;
    /**
     * Despite the name, this holds time in microseconds from min, taken from the last recorded
     * entry, and is the numerator of every progress calculation.
     */
    public static long processingFrame = 0;
    int progressTemp = 0,prevProgress=0;
    /**
     * Static, so they outlive an instance; the constructor resets them to 0 before each service
     * instance starts accumulating.
     */
    static long totalVideoTime = 0,totalTime = 0;
    static int progressPercent;
    int rotationDeg = 0;// rotation to apply in degrees: 0, 90, 180 or 270

    /**
     * Resets the static progress state and registers this instance in servceobj; the name passed
     * to super becomes the worker thread's name.
     */
    public ServiceVideoRotate()
    {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        progressPercent = 0;
        AppFlags.vidProcess=0;
    }

    /**
     * Puts the service into the foreground before IntentService queues the intent for
     * onHandleIntent on its worker thread; both branches post notification id 51016.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startMyOwnForeground();

        } else {
            // Pre-Oreo path: notifications have no channel, so a plain Notification.Builder is
            // used; the Notification constructed first is replaced by the builder's result.
            int icon = R.drawable.ic_launcher;
            CharSequence tickerText = "Video Editor";
            long when = System.currentTimeMillis();

            CharSequence contentTitle = "Video Editor";
            CharSequence contentText = "Exporting Video...";


            Notification notification = new Notification(icon, tickerText, when);

            Intent notificationIntent = new Intent(ServiceVideoRotate.this, ActivityProgressShow.class);

            PendingIntent contentIntent = PendingIntent.getActivity(ServiceVideoRotate.this, 0, notificationIntent, 0);

            final Notification.Builder builder = new Notification.Builder(ServiceVideoRotate.this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);

            // build() exists from Jelly Bean on; older releases only offer getNotification().
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                notification=builder.build();
            } else {
                notification=builder.getNotification();
            }

            startForeground(51016, notification);
        }

        // Delegating to IntentService keeps its queuing of the intent and its start/stop handling.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export synchronously on the IntentService worker thread; the service only
     * stops after this method returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The wake lock has no timeout and is held until releaseResource releases it; the
        // screen-dim level keeps the screen on, dimmed, during export.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Marks an export as running; the cancel flag is cleared next so that a cancel left from
        // an earlier export does not end this one immediately.
        AppFlags.isVideoConversionProgress = true;

        AppFlags.isVideoDeleteConversionProgress = false;
        // Extras: source video path, optional music path, music start offset in milliseconds,
        // requested rotation, and whether to copy the source's own audio.
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition",0);
        rotationDeg = intent.getIntExtra("rotation",0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound",false);

        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath = inputVideoFile;

        // The trim bounds arrive in milliseconds and are scaled to the grabber's microseconds: min
        // 5000 becomes 5,000,000.
        min = intent.getLongExtra("min",0);
        max = intent.getLongExtra("max",0);
        min = min*1000;
        max = max*1000;
        IplImage frame_conv = null;
        // frame_conv was just set to null, so this probe always runs.
        if (frame_conv == null) {

            FFmpegFrameGrabber tempFrameGrabber = null;
            try {
                // A throwaway grabber used only to learn the source frame size; the producer
                // thread opens its own.
                tempFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
                tempFrameGrabber.start();

                frame_conv = converter.convert(tempFrameGrabber.grab());
                // Audio packets convert to a null image, so grabbing continues until the first
                // video frame supplies the source size, or the stream ends without one.
                while (frame_conv == null) {
                    try {
                        Frame frame = tempFrameGrabber.grab();
                        // A null frame means the stream ended with no video frame, leaving oldW
                        // and oldH at 0.
                        if (frame == null) break;
                        frame_conv = converter.convert(frame);
                    } catch (Exception e) {
                        // keep grabbing until a video frame is decoded
                    }
                }

                if (frame_conv != null) {
                    oldH = frame_conv.height();
                    oldW = frame_conv.width();
                }

                try {
                    tempFrameGrabber.stop();
                    tempFrameGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();

                }

                garbageCollectMethod();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();

            }
        }

        garbageCollectMethod();

        // Downscale rule: when the shorter side is at least 720, it becomes 640 and the other side
        // keeps the aspect ratio. For 1080x1920, newW is 640 and newH is 1920*640/1080, which is
        // 1137 after integer division. Square sources and sources with a shorter side under 720
        // keep their size.
        newH = oldH;
        newW = oldW;

        if (oldH > oldW && oldW >= 720) {
            newW = 640;
            newH = (oldH * newW) / oldW;

        } else if (oldW > oldH && oldH >= 720) {
            newH = 640;
            newW = (oldW * newH) / oldH;
        }

        // The sound grabber must be open before prepareRecorder, which reads its audio channel
        // count.
        if(inputAudioFile != null)
        {
            prepareSoundGrabber();
        }

        prepareRecorder();
        // Without a started recorder nothing can be exported: the export takes the cancel's
        // ending, which deletes the output, and its notification reports the failure.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        }


        // With totalTime at its constructor value of 0, a trim of 5,000,000 to 15,000,000 gives
        // totalVideoTime 10,000,000, the denominator for progress.
        totalTime = totalTime+(max - min);
        totalVideoTime = totalTime;

        // Reads the container's rotation tag; if the tag is missing or unparsable, the exception
        // is swallowed and orientation keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                this.orientation =  Short.parseShort(orientation);

            } catch (Exception e) {


            }
        }
        // The queue shared between the producer thread and this consumer loop.
        iplBuffer = new IPLBuffer();

        // The producer reads min, max, oldW/oldH, newW/newH and orientation from this instance, so
        // all of them must be set before it starts.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing is decoded.
        if (recorder != null) {
            grabberThread.start();
        }

        try {
            // Short pause that gives the producer time to open its grabber before the first take.
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }
        // Tracks the source time of the last entry taken; the loop ends when it reaches max, or
        // when a cancel is set.
        long cutVideoTime = min;
        int emptyCount = 0;
        IplImageWithInfo iplImageWithInfo = null;

        // When the recorder failed, the cancel flag is already true and this loop does not run.
        while (cutVideoTime < max && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                // A fixed 20 ms pause per entry also paces the producer, which blocks once the 12
                // slots are full.
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
            try {

                // Blocks until the producer supplies an entry, either a frame or a placeholder.
                iplImageWithInfo = iplBuffer.get();
                if(iplImageWithInfo.iplImages != null) {
                    emptyCount = 0;
                    cutVideoTime = iplImageWithInfo.sourceTime;
                    // Places the frame at its output time measured from min, so the output starts
                    // at 0 whatever the trim start.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);
                    IplImage newRotatedImg = null;
                    // cvFlip code 1 mirrors left-right and code 0 mirrors top-bottom. A transpose
                    // followed by code 1 turns the image 90 degrees clockwise; followed by code 0,
                    // it turns it 90 degrees counter-clockwise, which is 270 clockwise.
                    if (rotationDeg == 0) {
                        newRotatedImg = iplImageWithInfo.iplImages;

                    } else if (rotationDeg == 90){
                        // Quarter turns need a new buffer with width and height swapped: a
                        // 1137x640 frame becomes 640x1137.
                        newRotatedImg = IplImage.create(iplImageWithInfo.iplImages.height(), iplImageWithInfo.iplImages.width(), iplImageWithInfo.iplImages.depth(), iplImageWithInfo.iplImages.nChannels());
                        cvTranspose(iplImageWithInfo.iplImages, newRotatedImg);
                        cvFlip(newRotatedImg, newRotatedImg, 1);

                    } else if (rotationDeg == 180) {

                        // A half turn keeps the size, so it is done in place by mirroring on both
                        // axes.
                        newRotatedImg = iplImageWithInfo.iplImages;
                        cvFlip(newRotatedImg, newRotatedImg, 1);
                        cvFlip(newRotatedImg, newRotatedImg, 0);

                    } else if (rotationDeg == 270) {
                        newRotatedImg = IplImage.create(iplImageWithInfo.iplImages.height(), iplImageWithInfo.iplImages.width(), iplImageWithInfo.iplImages.depth(), iplImageWithInfo.iplImages.nChannels());
                        cvTranspose(iplImageWithInfo.iplImages, newRotatedImg);
                        cvFlip(newRotatedImg, newRotatedImg, 0);
                    }

                    // Converts the IplImage back to a Frame, which is what the recorder accepts.
                    recorder.record(converter.convert(newRotatedImg));
                    // IplImage data is native memory, so it is released explicitly once the frame
                    // is recorded.
                    iplImageWithInfo.iplImages.release();
                    newRotatedImg.release();

                    processingFrame = iplImageWithInfo.timeStamp;
                }
                else
                {
                    // A placeholder means the producer got a null or unconvertible frame; ten in a
                    // row end the loop.
                    emptyCount++;

                    if(emptyCount >= 10)
                    {
                        emptyCount = 0;
                        break;
                    }
                    // Placeholders still carry a source time, so the producer's final entry at max
                    // ends the while condition.
                    cutVideoTime = iplImageWithInfo.sourceTime;
                }
                // Percent of the trim range done: 4,000,000 of 10,000,000 gives 40.0.
                double progress =((double)processingFrame) * 100;
                progress =  progress / ((double)totalVideoTime);

                try {

                    // String.format uses the default locale; where the decimal separator is a
                    // comma the parse throws and the value is truncated instead.
                    progress = Double.parseDouble(String.format("%.1f", progress));
                }
                catch (Exception e)
                {
                    progress = (int)progress;
                }
                // vidProcess 0 marks the video phase; the original-audio loop sets 1.
                AppFlags.vidProcess=0;
                progressPercent = (int)progress;
                // progressVal only moves forward, so a lower reading never makes the shown
                // progress go back.
                if(prevProgress <= progressPercent)
               {

                   AppFlags.progressVal = progressPercent;
                   prevProgress=progressPercent;
               }


                // Every 50 entries, while both values are below 8, prevProgress is raised by one;
                // later updates to progressVal then need a reading at least that high.
                progressTemp++;
                if(progressTemp == 50)
                {
                    progressTemp = 0;
                    if((prevProgress < 8 && progressPercent < 8))
                    {
                        prevProgress++;
                        progressPercent = prevProgress;
                    }
                }

            } catch (InterruptedException e) {

                // An interrupted take is logged and the loop goes on to the next entry.
                e.printStackTrace();
                garbageCollectMethod();
            } catch (FrameRecorder.Exception e) {

                // A recording failure frees the source image and the loop continues with the next
                // entry.
                if (iplImageWithInfo.iplImages != null) {
                    iplImageWithInfo.iplImages.release();
                }
                e.printStackTrace();
                garbageCollectMethod();
            }
            finally {
                // Runs after every entry; while progressPercent is 0, 10, 20 and so on, each of
                // those entries also requests garbage collection.
                if(progressPercent%10 == 0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();

        try {
            // Copies the source's own audio from the trim start, skipped on cancel; its grabber is
            // separate from the video producer's.
            if(isOrignalSound == true && !AppFlags.isVideoDeleteConversionProgress) {
                FFmpegFrameGrabber grabberOrignal =  new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabberOrignal.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }

                if(min > 0)
                {
                    // Seeks to the trim start; at min 0 no seek is needed.
                    grabberOrignal.setTimestamp(min);
                }
                // The audio stops where the recorded video length ends, measured from the seek
                // position: a recorder at 10,000,000 and a seek to 5,000,000 give 15,000,000. It
                // also stops at the end of the source.
                long audioEndTime = (recorder.getTimestamp()+ grabberOrignal.getTimestamp());
                long totalAudioTime = grabberOrignal.getLengthInTime();

                // Restarts the monotonic progress tracking for the audio phase.
                prevProgress = 0;
                while (grabberOrignal.getTimestamp() <= audioEndTime && grabberOrignal.getTimestamp() < totalAudioTime) {
                    try {
                        if(AppFlags.isVideoDeleteConversionProgress)
                        {
                            break;
                        }
                        Frame frame = grabberOrignal.grabFrame();
                        // Only frames without an image are recorded here; video frames are skipped
                        // because the video was already written.
                        if (frame.image == null) {
                            recorder.record(frame);
                            AppFlags.vidProcess=1;
                            // Audio progress uses the grabber's position from min over the same
                            // total as the video phase.
                            processingFrame = (grabberOrignal.getTimestamp() - min);
                            double progress =((double)processingFrame) * 100;
                            progress =  progress / ((double)totalVideoTime);

                            try {
                                progress = Double.parseDouble(String.format("%.1f", progress));
                            }
                            catch (Exception e)
                            {
                                progress = (int)progress;
                            }

                            progressPercent = (int)progress;

                            if (prevProgress <= progressPercent) {
                                AppFlags.progressVal = progressPercent;
                                prevProgress = progressPercent;
                            }
                        }
                    } catch (FrameGrabber.Exception e) {
                        // Any grab or record error ends the audio copy; the export still goes on
                        // to its ending.
                        break;
                    }catch (Exception e)
                    {
                        break;
                    }
                }

                // Stops the temporary grabber once the copy is done or broken off.
                if (grabberOrignal != null) {
                        try {
                            grabberOrignal.stop();
                            grabberOrignal.release();

                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();

                        }
                    }
            }
        } catch (Exception e) {

        }

        // Music mode: the file is replayed in passes until the audio written covers the recorded
        // video length.
        if(inputAudioFile != null) {

        try {
            // leadInTime is the source position where the current pass's playback begins once
            // musicPosition has been skipped; it stays 0 without an offset.
            long leadInTime = 0;
            // videoLength and musicLength are read on the first pass only.
            long videoLength = 0;
            long musicLength = 0;
            boolean firstPass = true;
            long musicWritten = 0;

            // Each pass reopens the music file from its start, because the previous pass left the
            // grabber at its end.
            do {

                if (inputAudioFile != null) {
                    if (soundGrabber != null) {
                        try {

                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber = null;

                            garbageCollectMethod();
                        } catch (FrameGrabber.Exception e) {

                        }
                    }

                    prepareSoundGrabber();

                }


                int failCount = 0;
                // The offset is skipped by decoding and dropping frames until the timestamp
                // reaches it: musicPosition 3000 decodes until the timestamp is at least
                // 3,000,000. More than ten nulls in a row stop the skip.
                if (musicPosition > 0) {
                    leadInTime = 0;
                    while (((musicPosition * 1000) > leadInTime)) {
                        Frame frame = soundGrabber.grabFrame();
                        leadInTime = soundGrabber.getTimestamp();
                        if (frame == null) {
                            if(++failCount > 10)
                            {
                                break;
                            }
                            continue;
                        }
                        failCount = 0;
                    }
                }

                // Measured once: the music file's length and the recorder's timestamp after the
                // video and any original audio. Later passes compare against these values.
                if (firstPass == true) {

                    musicLength = soundGrabber.getLengthInTime();
                    videoLength = recorder.getTimestamp();
                    firstPass = false;
                }
                // Unexpected exceptions are tolerated twice per pass; the third ends the pass.
                int errorhandler = 0;
                // Audio played in earlier passes (musicWritten) plus this pass's progress past
                // the start offset must stay within videoLength. For a 20 s video and an 8 s file
                // from position 0, the passes play about 8, 8 and 4 seconds.
                while ((soundGrabber.getTimestamp() + musicWritten) - leadInTime <= videoLength && soundGrabber.getTimestamp() < musicLength) {
                    try
                    {
                        if(AppFlags.isVideoDeleteConversionProgress)
                        {
                            break;
                        }


                        Frame frame = soundGrabber.grabFrame();

                        // Only frames without an image are recorded, so any cover-art or video
                        // stream in the music file is ignored.
                        if (frame.image == null) {
                            recorder.record(frame);
                        }

                    } catch (FrameRecorder.Exception e) {
                        // A record or grab failure releases the shared resources, which stops the
                        // recorder and the wake lock, and ends this pass.
                        e.printStackTrace();

                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();

                        releaseResource();
                        break;
                    }
                    catch (Exception e)
                    {
                        // Counts generic exceptions only; a successful frame does not reset the
                        // count.
                        errorhandler  += 1;
                        if(errorhandler > 2)
                        {
                            break;
                        }
                    }

                }
                // Adds the length played in this pass. The do-while repeats while the total is at
                // most videoLength and the pass played something.
                musicWritten = musicWritten + (soundGrabber.getTimestamp() - leadInTime);
            } while ((musicWritten) <= videoLength && soundGrabber.getTimestamp() > leadInTime);

        } catch (Exception e) {

            // Errors are printed and the export goes on to its ending, including the music file's
            // absence of a started grabber.
            e.printStackTrace();
        }
}
        // On cancel, the partly written output file, whose path prepareRecorder stored in
        // AppFlags.strname, is deleted.
        try {
            if (AppFlags.isVideoDeleteConversionProgress)
            {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {

        }

        // On cancel, images still queued by the producer are released so their native memory is
        // not kept.
        if (AppFlags.isVideoDeleteConversionProgress)
        {
            iplBuffer.releaseQueue();


        }
        AppFlags.isVideoConversionProgress = false;

        try {
            // Asks the media scanner to index the output; the scan callback also clears
            // isVideoConversionProgress.
            scanMediaCard();
        } catch (Exception e) {
        }

        String contentText,tickerText = getString(R.string.app_name);

        // A null recorder means the export could not start; otherwise the cancel flag means the
        // user cancelled.
        if(AppFlags.isVideoDeleteConversionProgress==true)
        {
            contentText = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }
        else
        {
            contentText = "Export Successful";
        }
        // Same channel id as startMyOwnForeground; creating a channel that already exists leaves
        // it in place.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Video Editor")
                        .setContentText(contentText);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = tickerText;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // setProgress(0, 0, false) removes any progress bar; auto-cancel dismisses the
        // notification when it is tapped.
        builder.setContentText(contentText)
                .setProgress(0, 0, false);
        builder.setAutoCancel(true);
        // Tapping opens the creations screen, with a back stack built from MainActivity's declared
        // parent chain.
        Intent resultIntent = new Intent(ServiceVideoRotate.this, ActivityRotateFlipCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoRotate.this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent
                        (
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
        builder.setContentIntent(resultPendingIntent);

        // Uses the same id, 51016, as the foreground notification, so it replaces that one, and
        // stays once the service leaves the foreground.
        notificationManager.notify(51016, builder.build());
        // Passing false leaves the result notification showing after the service leaves the
        // foreground.
        stopForeground(false);
        // Releases the wake lock and grabbers, stops the recorder, which finishes writing the
        // file, and resets the shared flags for the next export.
        releaseResource();

        try {
            // This second scan runs after the recorder has been stopped, so the media store sees
            // the finished file.
            scanMediaCard();
        } catch (Exception e) {

        }


    }

    /**
     * Creates the output folder on external storage, names the file from the current time, and
     * sizes and starts the recorder. On a start failure recorder ends up null, which
     * onHandleIntent treats as a failed export.
     */
    private void prepareRecorder() {

        String iname = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(iname);
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        iname = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/CE_VideoEditor/MyRotateVideo";
        dir = new File(iname);
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";

        // Stored so that a cancel can delete this file.
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(inputVideoFile);
                String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                this.orientation =  Short.parseShort(orientation);

            } catch (Exception e) {


            }
        }
        // Decodes the first video frame again and applies the same resize as the producer, so the
        // recorder's size matches the frames it will get.
        FFmpegFrameGrabber tempImageGrabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            tempImageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            tempImageGrabber.start();
            IplImage frame_con = converter.convert(tempImageGrabber.grab());
            // Unlike the earlier probe, a grab error here is not caught per frame; it falls to the
            // generic catch below and leaves recorder unset.
            while (frame_con == null) {
                Frame frame = tempImageGrabber.grab();
                if (frame == null) break;
                frame_con = converter.convert(frame);
            }
            if (frame_con != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage temp = IplImage.create(newW, newH, frame_con.depth(),
                            frame_con.nChannels());
                    cvResize(frame_con, temp);
                    frame_con = temp;

                }
            }

            // If no video frame was found, frame_con is null and these calls throw into the
            // generic catch.
            imageWidth = frame_con.width();
            imageHeight = frame_con.height();
            // Width and height are swapped when exactly one of orientation and rotationDeg is a
            // quarter turn. A 1137x640 frame with orientation 0 and rotation 90 gives a 640x1137
            // recorder. With orientation 90 and rotation 90, it stays 1137x640. The audio channel
            // count comes from the music file when one is given, otherwise from the source video.
            if(this.orientation == 0 || this.orientation == 180) {
                if (inputAudioFile == null) {
                    if(rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                                tempImageGrabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                                tempImageGrabber.getAudioChannels());
                    }
                } else {
                    if(rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                                soundGrabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                                soundGrabber.getAudioChannels());
                    }
                }
            }
            else
            {
                if (inputAudioFile == null) {
                    if(rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                                tempImageGrabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                                tempImageGrabber.getAudioChannels());
                    }
                } else {
                    if(rotationDeg == 0 || rotationDeg == 180) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                                soundGrabber.getAudioChannels());
                    }
                    else
                    {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                                soundGrabber.getAudioChannels());
                    }
                }
            }

            // Routes FFmpeg's native log output through JavaCV's callback.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4); // MPEG-4 Part 2
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The frame rate is AppFlags.frameValue, truncated; releaseResource sets it back to 24
            // after each export.
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            recorder = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // The temporary grabber is stopped and released whatever happened above.
            try {
                tempImageGrabber.stop();
                tempImageGrabber.release();

            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Called on the producer thread; a start failure is only printed.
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
     * Shared cleanup, called at the end of onHandleIntent and on music recording errors. Stopping
     * the recorder writes the file's trailer. The AppFlags reset clears both progress flags and
     * restores frameValue to 24 for the next export.
     */
    private void releaseResource() {
        try {

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if(inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            garbageCollectMethod();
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
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess=0;
    }

    /**
     * Media-scans the output path; the callback runs when the scanner finishes and clears
     * isVideoConversionProgress, and any exception is ignored.
     */
    private void scanMediaCard()
    {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                            AppFlags.isVideoConversionProgress = false;

                        }
                    });
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Opens the music file; a start failure is printed, leaving soundGrabber constructed but not
     * started.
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
     * Static entry point that stops the running service through servceobj, so an instance must
     * have been constructed first.
     */
    public static void serviceClose() {
        servceobj.stopSelf();


    }

    /**
     * Deletes the media store row whose DATA column matches the path, deletes the file itself,
     * then rescans the path on a new thread so the store drops any stale entry.
     */
    private void deleteFileFromSDCard(String filePath) {


        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
                new String[]{filePath});

        File fl = new File(filePath);
        if (fl.exists()) {

            fl.delete();

        }
        new Thread(new Runnable() {
            public void run() {
                MediaScannerConnection.scanFile(ServiceVideoRotate.this.getApplicationContext(),
                        new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        }).start();

    }

    /**
     * Bounded handoff between the producer and consumer: put blocks while all 12 slots are full,
     * so decoding never runs more than 12 entries ahead, and get blocks while the queue is empty.
     */
    private class IPLBuffer {

        private final static int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();

        }

        /**
         * Drains the queue and frees each image's native memory; take cannot block here because it
         * only runs while the queue is non-empty.
         */
        public void releaseQueue() {
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();

                    if (iplImageWithInfo.iplImages != null) {

                        iplImageWithInfo.iplImages.release();

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Producer run on grabberThread: it decodes the trim range, scales frames to newW by newH,
     * corrects them for the source orientation, and puts them with their times into the shared
     * IPLBuffer.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer = null;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {

            // Opens this thread's own grabber, so it shares no decoder state with the probes or
            // the audio grabbers.
            prepareImageGrabber();
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            IplImage resizedImage = null, transposedImage = null;

            long cutVideoTime = min;

            // Short pause before seeking to the trim start.
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The seek is done only for a positive start; at 0 decoding begins at the start of
                // the stream.
                if (cutVideoTime != 0) {
                    if (cutVideoTime > 0) {
                        imageGrabber.setTimestamp(cutVideoTime);
                    }
                }
            } catch (Exception e) {

            }
            // The loop starts from min whatever position the seek reached.
            cutVideoTime = min;

            long maxCutVideoTime = max;

            int nullFrameHandler = 0;
            while (cutVideoTime < maxCutVideoTime && !AppFlags.isVideoDeleteConversionProgress) {
                try {
                    Frame frame = null;
                    // A failed grab is retried once; a second failure is caught further down and
                    // ends the producer.
                    try {

                        frame = imageGrabber.grab();
                    }
                    catch (FrameGrabber.Exception e)
                    {
                        frame = imageGrabber.grab();
                    }

                    // Audio frames are skipped without an entry. A null frame queues a placeholder
                    // with the current source time, and ten null or unconvertible frames without a
                    // good frame between them end the loop.
                    if (frame == null || frame.audioChannels >= 1) {
                        if (frame == null) {
                            nullFrameHandler++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, cutVideoTime));
                            if (nullFrameHandler >= 10) {
                                break;
                            }
                        }
                        continue;
                    }
                    IplImage frame_conv = converter.convert(frame);

                    // Only when the downscale rule applied; resizedImage keeps the scaled copy so
                    // it can be freed after its corrected copy is queued.
                    if (frame_conv != null) {
                        if (oldH != newH || oldW != newW) {
                            IplImage temp = IplImage.create(newW, newH, frame_conv.depth(),
                                    frame_conv.nChannels());
                            cvResize(frame_conv, temp);
                            frame_conv = temp;
                            resizedImage = temp;

                        }
                    }

                    // recordTimeStamp is clamped at 0 because a seek can land slightly before min.
                    // With min at 5,000,000, a frame at 4,960,000 gives 0.
                    cutVideoTime = imageGrabber.getTimestamp();
                    long recordTimeStamp = cutVideoTime - min;
                    if (recordTimeStamp < 0) {
                        recordTimeStamp = 0;
                    }
                    if (frame_conv == null) {
                        nullFrameHandler++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, cutVideoTime));
                        if (nullFrameHandler >= 10) {
                            break;
                        }
                        continue;
                    }
                    nullFrameHandler = 0;

                    // If allocating the turned buffer runs out of memory, garbage collection is
                    // requested and the allocation is retried once.
                    try {
                        transposedImage = null;
                        transposedImage = IplImage.create(frame_conv.height(), frame_conv.width(), frame_conv.depth(), frame_conv.nChannels());
                    } catch (OutOfMemoryError e) {
                        transposedImage = null;
                        garbageCollectMethod();
                        transposedImage = IplImage.create(frame_conv.height(), frame_conv.width(), frame_conv.depth(), frame_conv.nChannels());
                    }


                    // compensate the source orientation; for 0 and 180 the second transpose undoes the first
                    cvTranspose(frame_conv, transposedImage);
                    // Orientation 270 turns the frame counter-clockwise; every other orientation
                    // turns it clockwise.
                    if(orientation != 270)
                    {
                        cvFlip(transposedImage, transposedImage, 1);
                    }
                    else
                    {
                        cvFlip(transposedImage, transposedImage, 0);
                    }

                    // For 90 and 270 the single quarter turn is the correction, and the turned
                    // image itself is queued; the consumer releases it.
                    if(orientation != 0 && orientation != 180)
                    {
                        iplBuffer.put(new IplImageWithInfo(transposedImage, recordTimeStamp, cutVideoTime));
                        if (resizedImage != null) {
                            try {
                                resizedImage.release();

                            } catch (Exception e) {

                            }
                        }
                    }
                    else
                     {
                         // Second transpose: transposing the clockwise turn gives the original
                         // frame mirrored top to bottom. Code 0 undoes that mirror for orientation
                         // 0, and code 1 turns the result into a half turn for orientation 180.
                         IplImage rotatedImage = IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());
                         cvTranspose(transposedImage, rotatedImage);

                         if(orientation != 180) {
                            cvFlip(rotatedImage, rotatedImage, 0);
                        }
                        else
                        {
                            cvFlip(rotatedImage, rotatedImage, 1);
                        }
                        iplBuffer.put(new IplImageWithInfo(rotatedImage, recordTimeStamp, cutVideoTime));
                        // The intermediate image is freed here because only rotatedImage was
                        // queued.
                        transposedImage.release();
                        if (resizedImage != null) {
                            try {
                                resizedImage.release();

                            } catch (Exception e) {

                            }
                        }
                    }

                    // Cleared so that a later frame that needed no resize does not release this
                    // image again.
                    resizedImage = null;


                } catch (InterruptedException e) {
                    e.printStackTrace();

                } catch (FrameGrabber.Exception e) {
                    // Reached only when the retried grab also fails. The producer stops; the
                    // consumer releases the shared resources after its loop.
                    e.printStackTrace();
                    break;
                }
            }
            // Whatever ended the loop (the range's end, a cancel or an error), an entry at max
            // tells the consumer that no more frames follow.
            try {
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Releases this thread's grabber after the final entry is queued.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();

        }
    }

    /**
     * iplImages is null for placeholders. timeStamp is the output time in µs from min. sourceTime
     * is the source position that drives the consumer's loop condition.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long sourceTime;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long sourceTime) {
            this.iplImages = iplImage;
            this.timeStamp = timeStamp;
            this.sourceTime = sourceTime;
        }
    }



    /**
     * Requests a JVM garbage collection; IplImage native memory is freed only by the explicit
     * release calls. Both branches end in the same request.
     */
    public void garbageCollectMethod()
    {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                }
                catch (Exception e)
                {
                    System.gc();
                }
            }
            else {
                System.gc();
            }
        }
        catch (Exception e)
        {
            System.gc();
        }

    }

    /**
     * Oreo-and-later foreground start: notifications need a channel, so a high-importance channel
     * is created before the ongoing notification that opens the progress screen is posted under id
     * 51016. On these releases the channel's importance is used and the builder's PRIORITY_MIN has
     * no effect.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {

        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel mChannel = null;
        Notification notification = null;

        mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(mChannel);

        Intent notificationIntent = new Intent(ServiceVideoRotate.this, ActivityProgressShow.class);

        PendingIntent contentIntent = PendingIntent.getActivity(ServiceVideoRotate.this, 0, notificationIntent, 0);

        final Notification.Builder builder = new Notification.Builder(ServiceVideoRotate.this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);

        // This method only runs on Oreo or later, so build() is always the branch taken.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            notification=builder.build();
        } else {
            notification=builder.getNotification();
        }

        startForeground(51016,notification);
    }


}
