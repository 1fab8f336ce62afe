/*
 * Exports the clips in AppFlags.VIDEO_DETAILS_LIST as one square MP4 file, running as a foreground
 * IntentService. onHandleIntent opens an FFmpeg recorder and starts an ImageGrabber thread. That
 * thread decodes, resizes and rotates each clip's frames and puts them into a 12-slot blocking
 * queue. The worker thread takes frames from the queue, reshapes each one according to the clip's
 * output type, and records it on a continuous output timeline. After all the video it writes audio
 * in order: each clip's own sound, a filler track from AppFlags.getaudiopath() for clips without
 * sound, then an optional music track looped to the video length. Progress goes out through
 * AppFlags.progressVal, cancel is polled from AppFlags.isVideoDeleteConversionProgress, and a
 * notification reports the result.
 */
package com.bellatra.magicvfly.mergevideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.fenrevel.videoeditornew.ScalingUtilities;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

import java.io.File;
import java.util.ArrayList;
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
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * As an IntentService, each start intent is handled by onHandleIntent on a single worker thread.
 * Progress values are static, so they are shared across instances, and the constructor resets
 * them.
 */
public class ServiceVideoMerge extends IntentService
{
    /**
     * Set in the constructor to the newest instance; serviceClose stops that instance.
     */
    public static ServiceVideoMerge servceobj;
    static int percent;
    /**
     * Output-timeline timestamp, in microseconds, of the last video frame recorded; it is the
     * numerator of the progress percentage.
     */
    public static long processingFrame;
    /**
     * Sum of all clip lengths in microseconds, the denominator of the progress percentage.
     */
    static long totalVideoTime;
    static long totalTime;
    /**
     * Scratch values, used only while summing the clip lengths.
     */
    long min, max;
    IPLBuffer iplBuffer;
    Thread grabberThread;

    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;
    public FFmpegFrameGrabber imageGrabber;

    int imageWidth;
    int imageHeight;

    String outputVideoFile;
    String inputAudioFile;

    File dir;
    String fname;

    int musicPosition = 0;
    /**
     * Side length of the square output; both recorder dimensions and the outputType 0 scaling use
     * it.
     */
    int diamension = 540;
    boolean flag = false;
    /**
     * oldH, oldW, newH and newW are rewritten for each clip by getHeightWigth on the grabber
     * thread, and only that thread reads them.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;
    boolean isOrignalSound = false;
    int progressTemp = 0;
    int prevProgress = 0;
    /**
     * Rotation in degrees from the clip's metadata. If reading it fails, it keeps the previous
     * clip's value (0 at the start).
     */
    int orientation;
    /**
     * Frame shape for the current clip: 0 pads to a square in colorFinal and scales it, 1
     * centre-crops to a square, 2 records the frame unchanged.
     */
    int outputType = 0;
    String colorFinal = "#000000";
    PowerManager.WakeLock wakeLock;
    /**
     * Frame about to be recorded. It is set in the consumer loop or by CropSquareImaege, and
     * released after recording.
     */
    IplImage im = null;

    public ServiceVideoMerge()
    {
        // The name passed to super names the IntentService worker thread.
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        percent = 0;
        AppFlags.vidProcess = 0;
        // recorderTimeStamp is a field initializer, so it already exists when this line clears it.
        recorderTimeStamp.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service must be in the foreground before the long export begins. On O and above this
        // needs a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }else
        {
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor",
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...").getNotification();

            // Id 51016 is also used for the result notification, which replaces this one when the
            // export ends.
            startForeground(51016,notification);
        }

        // The superclass queues the intent, and its worker thread later calls onHandleIntent with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        // The channel id is reused for the final notification in onHandleIntent.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Notification notification;

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification = new Notification.Builder(this,NOTIFICATION_CHANNEL_ID)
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
        // Same id as the pre-O branch, so the result notification replaces this one on every API
        // level.
        startForeground(51016, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake for the whole export. It is acquired
        // without a timeout and freed in releaseResource.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"app:MergeVideo");
        if(!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        // The loops below poll isVideoDeleteConversionProgress as the cancel request, so it is
        // cleared before any work starts.
        AppFlags.isVideoConversionProgress=true;
        AppFlags.isVideoDeleteConversionProgress=false;

        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        // If the extra is missing, clips keep their own sound.
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", true);

        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath=AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();

        // The sound grabber must be opened before prepareRecorder, because the recorder takes its
        // channel count from soundGrabber when a music track is given.
        if (inputAudioFile != null)
        {
            prepareSoundGrabber();
        }

        prepareRecorder();

        //Initialize the variable
        for (int i = 0; i < AppFlags.VIDEO_DETAILS_LIST.size(); i++)
        {
            min =  (AppFlags.VIDEO_DETAILS_LIST.get(i).getStartTime());
            max = (AppFlags.VIDEO_DETAILS_LIST.get(i).getEndTime());
            min = min * 1000;
            max = max * 1000;
            // Clip times are scaled by 1000 into the microsecond timestamps the grabbers use. For
            // example, start 2000 and end 7000 add 5,000,000 to totalTime.
            totalTime += (max - min);
        }

        totalVideoTime = totalTime;

        iplBuffer = new IPLBuffer();
        // The producer thread fills iplBuffer, and this thread drains it. Both walk the clips in
        // the same order, so clip boundaries line up through the queue.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing is decoded or encoded; the export ends as failed.
        if (recorder != null) {
            grabberThread.start();
        }

        IplImageWithInfo iplImageWithInfo = null;

        // Consumer loop: one pass per clip. The pass ends when the frame's source position reaches
        // the clip end, or on cancel, or after ten empty markers in a row.
        for (int j = 0; recorder != null && j < AppFlags.VIDEO_DETAILS_LIST.size(); j++) {
            outputType = AppFlags.VIDEO_DETAILS_LIST.get(j).getOutputType();
            colorFinal = AppFlags.VIDEO_DETAILS_LIST.get(j).getBgColor();
            garbageCollectMethod();
            try {
                // The clip's output type and background colour are read before its frames are
                // taken, because createSquaredBitmap uses colorFinal.
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }

            long frameTime = AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime() * 1000L;
            long endTime = AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() * 1000L;
            int emptyImageCount = 0;
            // frameTime follows the producer's source position, not the output time. The
            // Long.MAX_VALUE markers sent after the last clip therefore end this loop at once.
            while (frameTime < endTime) {
                im = null;
                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                try {
                    // This pause limits the consumer to about 50 frames per second of wall time. A
                    // 30 fps clip therefore takes at least about 0.6 of its own length to export.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }

                try {
                    iplImageWithInfo = iplBuffer.get();
                    if (iplImageWithInfo.iplImages == null) {
                        // The producer sends exactly ten consecutive empty markers before it gives
                        // up on a clip. Counting to ten here therefore ends the same clip on both
                        // sides.
                        if (++emptyImageCount >= 10) {
                            break;
                        } else {
                            frameTime = iplImageWithInfo.sourceTime;
                        }
                    } else {
                        frameTime = iplImageWithInfo.sourceTime;
                        // Setting the timestamp before record places the frame at baseTime plus
                        // its offset in the clip, so clips follow each other with no gap or
                        // overlap.
                        recorder.setTimestamp(iplImageWithInfo.timeStamp);
                        if (outputType == 0) {
                            im = iplImageWithInfo.iplImages;
                            im = createSquaredBitmap(im, diamension, diamension);
                        } else if (outputType == 1) {
                            CropSquareImaege(iplImageWithInfo.iplImages);
                        } else if (outputType == 2) {
                            im = iplImageWithInfo.iplImages;
                        }

                        recorder.record(grabberConverter.convert(im));
                        // After recording, the queued source image and the recorded image are
                        // released. The queue holds native copies that only this loop frees.
                        iplImageWithInfo.iplImages.release();
                        im.release();
                        processingFrame = iplImageWithInfo.timeStamp;
                        emptyImageCount = 0;
                    }

                    double processedTimes100 = processingFrame;
                    processedTimes100 = processedTimes100 * 100;
                    double totalVideo = totalVideoTime;
                    // For example, processingFrame 2,500,000 with totalVideoTime 10,000,000 gives
                    // 25.0, so percent becomes 25.
                    double progress = processedTimes100 / totalVideo;

                    try {
                        // The format uses the default locale. Where that locale writes a decimal
                        // comma, parseDouble throws and the catch truncates instead; either way
                        // percent ends up as the whole-number part.
                        progress = Double.parseDouble(String.format("%.1f", progress));
                    } catch (Exception e) {
                        progress = (int) progress;
                    }
                    AppFlags.vidProcess = 0;
                    percent = (int) progress;

                    // progressVal only ever rises. A lower computed percent leaves the shown value
                    // unchanged.
                    if (prevProgress <= percent) {
                        AppFlags.progressVal = percent;
                        prevProgress = percent;
                    }

                    progressTemp++;
                    // nudge the progress forward while it is still low
                    if (progressTemp == 50) {
                        // Every 50 queue reads, while both values are below 8, prevProgress and
                        // percent go up by one. progressVal is then held back until the computed
                        // percent reaches prevProgress.
                        if (prevProgress < 8 && percent < 8) {
                            prevProgress++;
                            percent = prevProgress;
                        }
                        progressTemp = 0;
                    }
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                    garbageCollectMethod();
                } catch (FrameRecorder.Exception e) {
                    emptyImageCount = 0;
                    // The frame taken from the queue is released even when recording fails, so its
                    // native memory is not kept.
                    if (iplImageWithInfo.iplImages != null) {
                        iplImageWithInfo.iplImages.release();
                    }
                    e.printStackTrace();
                    garbageCollectMethod();
                } finally {
                    // A collection is requested whenever percent is a multiple of 8. That includes
                    // 0, so it happens on every frame until progress reaches 1.
                    if (percent % 8 == 0) {
                        garbageCollectMethod();
                    }
                }
            }
            // Holds the recorder's output time after clip j's last frame, counted over clips 0 to
            // j. The audio passes below use it as their bound.
            recorderTimeStamp.add(recorder.getTimestamp());
            garbageCollectMethod();
        }

        boolean isAudioEmpty = false;
        // Audio is written after all video. With isOrignalSound set, a clip without its own audio
        // is filled from AppFlags.getaudiopath() and the others' own sound is copied.
        for (int j = 0; recorder != null && j < AppFlags.VIDEO_DETAILS_LIST.size(); j++) {
            if (AppFlags.VIDEO_DETAILS_LIST.get(j).getAudioFlag()) {
                isAudioEmpty = false;
            } else {
                isAudioEmpty = true;
            }
            if (isAudioEmpty && isOrignalSound) {
                // Silence as long as the segment. fillBlankAudio sets inputAudioFile to null.
                fillBlankAudio(recorderTimeStamp.get(j), ((AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() - AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime()) * 1000));
            }else {
                try {
                    if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
                        // Each clip's own sound gets a separate grabber, opened on the clip's file
                        // and seeked to the clip start.
                        FFmpegFrameGrabber clipSoundGrabber = new FFmpegFrameGrabber
                                (AppFlags.VIDEO_DETAILS_LIST.get(j).getVideoPath());
                        try {
                            clipSoundGrabber.start();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            long seektime = AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime()*1000;
                            if (seektime > 0) {
                                clipSoundGrabber.setTimestamp(seektime);
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        // The bound is the clip's start position plus the total output time up to
                        // the end of this clip. The clip end time (lengthOfRec) and the file
                        // length also stop the loop.
                        long ts = (recorderTimeStamp.get(j) + clipSoundGrabber.getTimestamp());
                        long lengthInTime = clipSoundGrabber.getLengthInTime();
                        long lengthOfRec = (AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() * 1000);
                        while (clipSoundGrabber.getTimestamp() <= ts && clipSoundGrabber.getTimestamp() < lengthInTime && clipSoundGrabber.getTimestamp() <= lengthOfRec && !AppFlags.isVideoDeleteConversionProgress) {
                            try {
                                Frame frame = clipSoundGrabber.grabFrame();
                                // grabFrame returns video frames as well, and only frames without
                                // an image are recorded. vidProcess set to 1 marks that audio is
                                // now being written.
                                if (frame.image == null) {
                                    recorder.record(frame);
                                    AppFlags.vidProcess = 1;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                        try {
                            clipSoundGrabber.stop();
                            clipSoundGrabber.release();
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e) {
                }
            }
        }

        // fillBlankAudio sets inputAudioFile to null. So after any clip was filled, this music
        // block does not run.
        if (inputAudioFile != null && recorder != null) {
            long lengthOfAudioContent = 0;
            boolean calcTimeStamp = true;
            long lengthOfvideoContent = 0;
            long musicWritten = 0;
            long leadInTime = 0;
            int failCount = 0;
            try {
                while (true) {
                    // Each pass closes the music grabber and reopens it, so the track plays again
                    // from the beginning. This is how music shorter than the video is looped.
                    if (inputAudioFile != null) {
                        try {
                            if (soundGrabber != null) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                soundGrabber = null;
                                garbageCollectMethod();
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }
                    // skip the music up to the chosen start position
                    if (musicPosition > 0) {
                        leadInTime = 0;
                        failCount = 0;

                        // musicPosition is scaled by 1000 to compare with the grabber's
                        // microsecond timestamp. Ten null frames in a row end the skip early.
                        while (musicPosition * 1000 > leadInTime) {
                            Frame frame = soundGrabber.grabFrame();
                            leadInTime = soundGrabber.getTimestamp();
                            if (frame == null) {
                                if (++failCount > 10) {
                                    break;
                                }
                            } else {
                                failCount = 0;
                            }
                        }
                    }

                    if (calcTimeStamp) {
                        lengthOfAudioContent = soundGrabber.getLengthInTime();
                        // Measured once, after all video and clip audio, so the music is cut to
                        // the recorder's total length at that point.
                        lengthOfvideoContent = recorder.getTimestamp();
                        calcTimeStamp = false;
                    }
                    failCount = 0;
                    // For example, with 25,000,000 of video, a 10 s track and no lead-in: pass one
                    // adds about 10,000,000, pass two reaches about 20,000,000, and pass three
                    // stops just past 5 s of track, ending the loop.
                    while (musicWritten + soundGrabber.getTimestamp() - leadInTime <= lengthOfvideoContent && soundGrabber.getTimestamp() < lengthOfAudioContent && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            Frame frame = soundGrabber.grabFrame();
                            if (frame.image == null) {
                                recorder.record(frame);
                            }
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            if (++failCount > 2) {
                                break;
                            }
                        }
                    }
                    // musicWritten leaves out the skipped lead-in.
                    musicWritten += (soundGrabber.getTimestamp() - leadInTime);
                    // A pass that adds nothing (cancel, or a start at the track's end) ends it too.
                    if (musicWritten > lengthOfvideoContent || soundGrabber.getTimestamp() - leadInTime <= 0) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // On cancel or a failed recorder the partial output file is removed, and on cancel any
            // frames still queued are released.
            if (AppFlags.isVideoDeleteConversionProgress || recorder == null) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }

        if (AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress = false;
        try {
            // This scan runs before releaseResource stops the recorder. The scan at the end runs
            // after the file is closed.
            scanMediaCard();
        } catch (Exception e) {
        }
        String notification_txt = getString(R.string.app_name);
        String msg = "";
        // A missing recorder is reported as a failure before a cancel is considered.
        if (recorder == null) {
            msg = "Export Failed";
        } else if (AppFlags.isVideoDeleteConversionProgress) {
            msg = "Exporting video Cancel";
        } else {
            msg = "Export Successful";
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher) //Icon Must be set
                .setContentTitle("Video Editor")
                .setContentText(msg);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",notification_txt, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Zero progress values with indeterminate off remove any progress bar from the
        // notification.
        notification.setContentText(msg).setProgress(0, 0, false);
        notification.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityMergeVideoAudioCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Tapping the result opens the creations screen with MainActivity beneath it on the back
        // stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(resultPendingIntent);
        // Posting under 51016 replaces the foreground notification with the result.
        notificationManager.notify(51016, notification.build());
        // Detached from the ending service, the result stays visible; a tap opens the creations.
        stopForeground(false);
        // Stopping the recorder here writes out the MP4 and frees the wake lock and the grabbers.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the MP4 recorder at a new time-stamped path, records that path in AppFlags.strname so
     * a cancel can delete it, and reads the first clip's audio channel count. On any exception
     * recorder stays null, and onHandleIntent treats that as a failed export.
     */
    private void prepareRecorder()
    {
        String destinationDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyMergeVideo";
        dir = new File(destinationDir);
        if (!dir.exists())
        {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;
        FFmpegFrameGrabber grabber = null;
        try
        {
                OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
                grabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath());
                grabber.start();

                // Grabs frames until one converts to an image, or until the stream ends and grab
                // returns null.
                IplImage img = grabberConverter.convert(grabber.grab());
                while (img==null)
                {
                    Frame frame = grabber.grab();
                    if (frame == null) break;
                    img = grabberConverter.convert(frame);
                }

                imageWidth = diamension;
                imageHeight = diamension;

                // The audio channel count comes from the first clip (two, as the blank audio has,
                // when it has no sound), or from the music track when one was chosen.
                if (inputAudioFile == null)//if Not Choosen New audioTrack then create recorder object with accepting only old Audio
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels() > 0 ? grabber.getAudioChannels() : 2);//accepting only Old Audio
                } else //To Recoder Old Video's Audio + Gallery Audio
                {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }

                FFmpegLogCallback.set();

                // MPEG-4 video at 3.5 Mbit/s and 30 fps in an mp4 container, at diamension by
                // diamension pixels.
                recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
                recorder.setFormat("mp4");
                recorder.setVideoBitrate(3500000);
                recorder.setFrameRate(30.0);
                recorder.start();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder = null;
            } finally {
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Opens the field imageGrabber on one clip for the producer thread. On failure the exception
     * is printed, and the field still holds the new grabber.
     */
    private void prepareImageGrabber(String videoFilePath) {
        try {
            imageGrabber = new FFmpegFrameGrabber(videoFilePath);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at the end of onHandleIntent and on audio write errors. It frees the wake lock, the
     * music grabber and the recorder, then clears the AppFlags progress and cancel flags.
     */
    private void releaseResource() {
        try {
            if(wakeLock.isHeld())
            {
                wakeLock.release();
            }
            if (inputAudioFile != null) {
                if (soundGrabber != null) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }
            garbageCollectMethod();
            try {
                if (recorder != null) {
                    // Stopping the recorder writes the file trailer, so the file is complete only
                    // after this call.
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e1) {
            }
        } catch (FrameGrabber.Exception e) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.vidProcess = 0;
    }

    private void scanMediaCard()
    {
        try
        {
            // Adds the output file to the media store so galleries can see it. When the scan
            // finishes, isVideoConversionProgress is cleared again.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        }catch (Exception e)
        {
        }
    }

    private void prepareSoundGrabber() {
        try {

            // soundGrabber is assigned before start, so it stays set even when start throws.
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static entry point that stops the instance last stored in servceobj.
     */
    public static void serviceClose()
    {
        servceobj.stopSelf();
    }

    private void deleteFileFromSDCard(final String filePath) {
        // Removes the media store row whose DATA column equals the path, deletes the file, then
        // rescans the path on a separate thread so the store drops any leftover entry.
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.MediaColumns.DATA+"=?",new String[]{filePath});
        File file = new File(filePath);
        if(file.exists())
        {
            file.delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{filePath}, null,
                        new MediaScannerConnection
                                .OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        }).start();
    }

    /**
     * Producer: for each clip, reads size and rotation, seeks to the clip start, then decodes
     * frames up to the clip end. Each frame is resized if large, rotated upright, and queued with
     * its output and source timestamps.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {

            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            IplImage image = null;
            IplImage resizedImage = null;
            Frame frame;
            long startTime = 0;
            long diff = 0;
            long baseTime = 0;

            for (int j = 0; j < AppFlags.VIDEO_DETAILS_LIST.size(); j++) {

                // Sets oldW, oldH, newW and newH for this clip before any frame is decoded.
                getHeightWigth(AppFlags.VIDEO_DETAILS_LIST.get(j).getVideoPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(AppFlags.VIDEO_DETAILS_LIST.get(j).getVideoPath());
                        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);          // video rotation
                        // The rotation metadata is a string such as "90". It is parsed into the
                        // orientation field used below.
                        orientation = Short.parseShort(rotation);
                        retriever.release();
                    } catch (Exception e) {
                    }
                }

                prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST.get(j).getVideoPath());
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    long seektime = AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime() * 1000;
                    // A start of zero needs no seek; the grabber already starts at the beginning.
                    if (seektime != 0) {
                        if (seektime > 0) {
                            imageGrabber.setTimestamp(seektime);
                        }
                    }
                } catch (Exception e) {
                }

                long segmentStart = (AppFlags.VIDEO_DETAILS_LIST.get(j).getStartTime() * 1000);
                long endTime = (AppFlags.VIDEO_DETAILS_LIST.get(j).getEndTime() * 1000);
                startTime = segmentStart;
                int emptyImageCount = 0;

                // startTime is the source position of the last video frame. The clip ends once it
                // reaches endTime.
                while (startTime < endTime) {

                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    try {
                        // A failed grab is tried once more. A second failure reaches the outer
                        // catch, which ends the clip; the encoder's resources stay with the encoder.
                        try {
                            frame = imageGrabber.grab();
                        } catch (FrameGrabber.Exception e) {
                            frame = imageGrabber.grab();
                        }

                        // A null frame still sends a marker with the current position, so the
                        // consumer stays in step. The tenth marker in a row also ends the clip
                        // here.
                        if (frame == null) {
                            emptyImageCount++;

                            try {
                                iplBuffer.put(new IplImageWithInfo(null, 0, startTime));
                                if (emptyImageCount >= 10) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // audio frames are skipped here
                        if (frame.audioChannels > 0) {
                            continue;
                        }

                        startTime = imageGrabber.getTimestamp();
                        // Offset of this frame from the clip start. Frames timed before
                        // segmentStart get 0 rather than a negative output time.
                        diff = startTime - segmentStart;
                        if (diff < 0) {
                            diff = 0;
                        }

                        image = grabberConverter.convert(frame);

                        // A frame that fails to convert is handled like a null frame: a marker is
                        // queued with the grabber position.
                        if (image == null) {//if any error with Frame i.e. RGB format miss match

                            emptyImageCount++;
                            try {
                                iplBuffer.put(new IplImageWithInfo(null, 0, imageGrabber.getTimestamp()));
                                if (emptyImageCount >= 10) {
                                    break;
                                }
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            continue;
                        }

                        // newW and newH differ from the frame size only for clips getHeightWigth
                        // marked as large, such as 1920x1080 becoming 960x540.
                        if (oldH != newH || oldW != newW) {
                            resizedImage = IplImage.create(newW, newH, image.depth(), image.nChannels());
                            opencv_imgproc.cvResize(image, resizedImage);
                            image = resizedImage;
                        }

                        try {

                            // Transpose followed by a flip on axis 1 turns the frame 90°
                            // clockwise; a flip on axis 0 turns it counter-clockwise. So 90 and
                            // any other value give one clockwise turn, and 270 gives one
                            // counter-clockwise turn.
                            IplImage transposedImage = IplImage.create(image.height(), image.width(), image.depth(), image.nChannels());
                            opencv_core.cvTranspose(image, transposedImage);
                            if (orientation == 270) {
                                opencv_core.cvFlip(transposedImage, transposedImage, 0);
                            } else {
                                opencv_core.cvFlip(transposedImage, transposedImage, 1);
                            }

                            if (orientation == 0 || orientation == 180) {

                                // For 0 and 180 a second transpose is applied. For 0,
                                // counter-clockwise undoes the first turn; for 180, a second
                                // clockwise turn completes the half turn.
                                IplImage rotatedImage = IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());
                                opencv_core.cvTranspose(transposedImage, rotatedImage);
                                if (orientation != 180) {
                                    opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
                                } else {
                                    opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
                                }

                                // Every queued image is newly made by IplImage.create, so the
                                // consumer owns it and frees it after recording. The intermediate
                                // transposedImage is freed here.
                                iplBuffer.put(new IplImageWithInfo(rotatedImage, baseTime + diff, imageGrabber.getTimestamp()));
                                transposedImage.release();

                            } else {
                                iplBuffer.put(new IplImageWithInfo(transposedImage, baseTime + diff, imageGrabber.getTimestamp()));
                            }
                            // The resized copy has already been transposed into a new image, so it
                            // can be released.
                            if (resizedImage != null)
                            {
                                try{
                                    resizedImage.release();
                                }catch (Exception e){}
                            }
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        emptyImageCount = 0;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // baseTime grows by the last frame's offset, so the next clip's output timestamps
                // continue from where this clip ended.
                baseTime += diff;

                try {
                    imageGrabber.stop();
                    imageGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                garbageCollectMethod();
            }
            // However the clips ended (done, failed or cancelled), every clip loop of the encoder
            // still waiting ends on one of these markers instead of blocking in get().
            for (int j = 0; j < AppFlags.VIDEO_DETAILS_LIST.size(); j++) {
                try {
                    iplBuffer.put(new IplImageWithInfo(null, 0, Long.MAX_VALUE));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The bounded queue limits decoded frames waiting for the encoder to 12. When the consumer
     * falls behind, the producer blocks in put.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue;

        public IPLBuffer() {
            this.queue = new ArrayBlockingQueue<>(BUFFER_SIZE);
        }

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Used on cancel. It empties the queue and releases every image still in it, checking
         * isEmpty first so take never blocks.
         */
        public void releaseQueue()
        {
            IplImageWithInfo iplImage;
            while (!queue.isEmpty())
            {
                try {
                    iplImage =  queue.take();
                    if (iplImage.iplImages != null) {
                        iplImage.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * iplImages is null for an empty marker. timeStamp is the output-timeline time in µs.
     * sourceTime is the source grabber position, which the consumer compares against the clip end.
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
     * Copies the bitmap's pixels into a new 8-bit, four-channel image, keeping the bitmap's byte
     * order.
     */
    public IplImage bitmaptoIpl(Bitmap bitmap) {
        IplImage image = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), opencv_core.IPL_DEPTH_8U, 4);
        bitmap.copyPixelsToBuffer(image.getByteBuffer());
        return image;
    }

    /**
     * Expects a three-channel BGR image, which it converts to RGBA before copying into an
     * ARGB_8888 bitmap of the same size.
     */
    public Bitmap ipltoBitmap(IplImage image) {
        IplImage rgbaImage = IplImage.create(image.width(), image.height(), image.depth(), 4);
        opencv_imgproc.cvCvtColor(image, rgbaImage, opencv_imgproc.COLOR_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(rgbaImage.width(), rgbaImage.height(), Bitmap.Config.ARGB_8888);

        bitmap.copyPixelsFromBuffer(rgbaImage.getByteBuffer());
        return bitmap;
    }

    /**
     * For example, a 960x540 frame is drawn at (0, 210) on a 960x960 canvas filled with
     * colorFinal. The result is scaled to width by height, here 540x540.
     */
    public IplImage createSquaredBitmap(IplImage image, int width, int height) {
        // square canvas sized to the larger side
        Bitmap srcBmp = ipltoBitmap(image);
        // Despite its name, min holds the larger side.
        int min = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap dstBmp = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        canvas.drawColor(Color.parseColor(colorFinal));
        canvas.drawBitmap(srcBmp, (min - srcBmp.getWidth()) / 2, (min - srcBmp.getHeight()) / 2, null);
        Bitmap scaledBmp = new ScalingUtilities().createScaledBitmap(dstBmp, width, height, ScalingUtilities.ScalingLogic.CROP);
        IplImage resized = bitmaptoIpl(scaledBmp);
        dstBmp.recycle();
        scaledBmp.recycle();
        return resized;
    }

    /**
     * Reads the first decodable frame's size into oldW and oldH, then picks newW and newH. The
     * grabber is opened and closed here, separate from the producer's grabber.
     */
    public void getHeightWigth(String filePath)
    {
        FFmpegFrameGrabber grabber;
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();

        try {
            grabber = new FFmpegFrameGrabber(filePath);
            grabber.start();


            IplImage img = null;
            int tries = 0;

            // Tries up to eleven grabs. If none converts, oldH and oldW keep the previous clip's
            // values.
            do {
                img = grabberConverter.convert(grabber.grab());
                if (img != null) {
                    oldH = img.height();
                    oldW = img.width();
                    break;
                }
            } while (++tries <= 10);
                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                garbageCollectMethod();
        } catch (FrameGrabber.Exception e1) {
            e1.printStackTrace();
        }
        garbageCollectMethod();

        newH = oldH;
        newW = oldW;

        // Only frames whose shorter side is at least 720 are reduced, with that side becoming 540.
        // For example, 1080x1920 becomes 540x960; square or smaller frames keep their size.
        if((oldH > oldW) && oldW >= 720)
        {
            newW = 540;
            newH = (newW*oldH)/oldW;
        }
        else if((oldW > oldH) && oldH >= 720)
        {
            newH = 540;
            newW = (newH*oldW)/oldH;
        }
        garbageCollectMethod();
    }

    //Audio Tyimestamp Method
    public void fillBlankAudio(long videoTimeStamp, long lengthOfVideo) {
        // Fills one clip that has no audio from the AppFlags.getaudiopath() track. The track is
        // looped until the written length passes videoTimeStamp or lengthOfVideo, both in µs, or a
        // pass adds nothing.
        inputAudioFile = AppFlags.getaudiopath();
        // calcTimeStamp makes the track length and limits be read on the first pass only.
        boolean calcTimeStamp = true;
        long audioWritten = 0;
        long lengthOfAudioContent = 0;
        long timeLimit = 0;
        long leadInTime = 0;
        int failCount = 0;
        try {
            while (true) {
                if (inputAudioFile != null) {
                    try {
                        if (soundGrabber != null) {
                            soundGrabber.stop();
                            soundGrabber.release();
                            soundGrabber = null;
                            garbageCollectMethod();
                        }
                    } catch (FrameGrabber.Exception e) {
                    }
                    // Each pass reopens the track from its start, which loops a track shorter than
                    // the clip.
                    prepareSoundGrabber();
                }
                failCount = 0;
                if (calcTimeStamp) {
                    lengthOfAudioContent = soundGrabber.getLengthInTime();
                    timeLimit = videoTimeStamp;
                    leadInTime = 0;
                    calcTimeStamp = false;
                }

                // leadInTime stays 0, so each pass adds the full position reached in the track to
                // audioWritten.
                while ((soundGrabber.getTimestamp() + audioWritten) - leadInTime <= timeLimit && soundGrabber.getTimestamp() < lengthOfAudioContent && (soundGrabber.getTimestamp() + audioWritten) <= lengthOfVideo && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        Frame frame = soundGrabber.grabFrame();
                        // A null frame at the end of the stream makes frame.image throw. The
                        // generic catch counts that, and the third time ends the pass.
                        if (frame.image == null) {
                            recorder.record(frame);
                        }
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                        releaseResource();
                        break;
                    } catch (Exception e) {
                        if (++failCount > 2) {
                            break;
                        }
                    }
                }
                // For example, a 4,000,000 clip with a 3 s track: pass one adds about 3,000,000,
                // pass two stops just past 1,000,000 more, and audioWritten passing lengthOfVideo
                // ends the loop.
                audioWritten += (soundGrabber.getTimestamp() - leadInTime);
                // A pass that adds nothing (cancel, or a track that did not open) ends it too.
                if (audioWritten > timeLimit || audioWritten > lengthOfVideo || soundGrabber.getTimestamp() - leadInTime <= 0) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The track is opened through inputAudioFile, so the field is cleared here. That clears it
        // for the music block too.
        inputAudioFile = null;
    }

    /**
     * Centre-crops psrc to a square whose side is its shorter dimension, stores the copy in im,
     * and releases psrc.
     */
    void CropSquareImaege(IplImage psrc)
    {
        int ax = 0, ay = 0, awidth = 0, aheight = 0;

        if (psrc != null) {
            ax = psrc.width();
            ay = psrc.height();
        }

        float div = (float) ax / ay;

        CvRect roi;

        // Because diamension divided by itself is 1, this tests for landscape. For example,
        // 960x540 gives the region (210, 0, 540, 540), and 540x960 gives (0, 210, 540, 540).
        if (div > ((float) diamension / diamension)) {
            aheight = (ay * diamension) / diamension;
            awidth = aheight;
            ax = (ax - awidth) / 2;
            roi = opencv_core.cvRect(ax, 0, awidth, aheight);
        } else {
            awidth = (ax * diamension) / diamension;
            aheight = awidth;
            ay = (ay - aheight) / 2;
            roi = opencv_core.cvRect(0, ay, awidth, aheight);
        }

        opencv_core.cvSetImageROI(psrc, roi);

        // The copy has the crop's size, which is not scaled to diamension. A 720x1280 frame
        // therefore gives 720x720.
        im = IplImage.create(roi.width(), roi.height(), psrc.depth(),
                psrc.nChannels());

        opencv_core.cvCopy(psrc, im);

        psrc.release();

        garbageCollectMethod();
    }

    /**
     * Asks the JVM for a collection. It is only a request, called between frames and clips after
     * native images are released.
     */
    public void garbageCollectMethod()
    {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    Runtime.getRuntime().gc();
                }
                catch (Exception e)
                {
                    System.gc();
                }
            }
            else
            {
                System.gc();
            }
        }catch (Exception e)
        {
            System.gc();
        }
    }

    /**
     * One entry per clip, added in the video loop and read by clip index in the audio loop, so
     * both loops must cover the same list.
     */
    List<Long> recorderTimeStamp = new ArrayList<Long>();

}
