/*
 * Exports the time range from min to max of a video to a new MPEG-4 file, either with the source
 * audio or muted, as a foreground IntentService. onHandleIntent probes the source frame size,
 * picks a target size and starts the recorder through prepareRecorder. It then starts an
 * ImageGrabber thread that decodes, resizes and rotates frames into a bounded IPLBuffer, while the
 * service thread takes them out and encodes them. When the frames are done, an optional second
 * pass copies audio into the same recorder. Progress and cancellation pass through static AppFlags
 * fields: setting isVideoDeleteConversionProgress stops every loop and deletes the output. A final
 * notification reports success, cancel or failure.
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
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.trimmute.ActivityTrimMuteCreations;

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

public class ServiceVideoTrimMute extends IntentService {

    /**
     * Holds the output-relative position, in grabber microseconds, that was last recorded; it is
     * the numerator of the progress percentage. During the audio pass it is the grabber position
     * minus min.
     */
    public static long processingFrame = 0;
    /**
     * This is the progress denominator, copied from totalTime after totalTime has absorbed max -
     * min.
     */
    static long totalVideoTime = 0;
    static long totalTime = 0;
    public FFmpegFrameRecorder recorder;
    String inputVideoFile;
    String outputVideoFile;
    int imageWidth, imageHeight, orientation;
    /**
     * Holds the most recently constructed instance, which the static serviceClose uses.
     */
    public static ServiceVideoTrimMute servceobj;
    public FFmpegFrameGrabber imageGrabber;
    Handler handler;
    /**
     * The intent extras are scaled by 1000 into the grabber's microsecond units before any
     * comparison with frame timestamps.
     */
    long max, min;
    Thread grabberThread;
    IPLBuffer iplBuffer;
    PowerManager.WakeLock wakeLock;
    File dir;
    static int percent = 0;
    String fname;

    /**
     * Statics outlive a service instance within the process, so each new instance zeroes the
     * shared progress state before any work starts.
     */
    public ServiceVideoTrimMute() {
        super("ServiceVideoProcessing");
        handler = new Handler();
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        servceobj = this;
        percent = 0;
        AppFlags.vidProcess = 0;
    }

    int musicPosition = 0;


    /**
     * Enters the foreground before super queues the intent, so the service is already foreground
     * while onHandleIntent runs on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification pNotification = new Notification.Builder(this).setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...").getNotification();
            // The completion notification in onHandleIntent uses this same id, so it replaces this
            // "Exporting Video..." entry instead of adding a second one.
            startForeground(51016, pNotification);
        }
        return super.onStartCommand(intent, flags, startId);
    }


    boolean isOrignalSound = false;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The wake lock spans the whole export and is released only in releaseResource.
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        // Marks an export as running and clears any cancel left over from earlier, so the loops
        // below do not exit at once.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");

        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        // Example: min 2000 and max 5000 become 2,000,000 and 5,000,000, a three-second range.
        min = min * 1000;
        max = max * 1000;
        try {
            // This grabber is opened only to learn the source frame size and is closed right
            // after.
            FFmpegFrameGrabber tempGrabber = new FFmpegFrameGrabber(inputVideoFile);
            tempGrabber.start();
            int count = 0;
            // Audio frames convert to null, so grabbing continues until a video frame gives the
            // source size; the end of the stream or a failed grab counts as a try.
            while (true) {
                IplImage temp = grabberConverter.convert(tempGrabber.grab());
                while (temp == null) {
                    try {
                        Frame frame = tempGrabber.grab();
                        if (frame == null) break;
                        temp = grabberConverter.convert(frame);
                    } catch (Exception ee) {
                        break;
                    }

                }
                if (temp != null) {
                    oldH = temp.height();
                    oldW = temp.width();
                    break;
                }
                // Each failed pass counts, and the twelfth ends the search; if no video frame was
                // found, oldH and oldW stay 0.
                count++;
                if (count > 10)
                    break;

            }
            try {
                tempGrabber.stop();
                tempGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }

            System.gc();

        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // Scales so the shorter side is at most 720 and keeps the aspect ratio, with integer
        // division truncating. Portrait 1080x1920 becomes 720x1280 (720*1920/1080), and landscape
        // 1920x1080 becomes 1280x720. Square frames and frames whose shorter side is under 720
        // keep their size.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = 720;
                newH = (newW * oldH) / oldW;
            }
        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = 720;
                newW = (newH * oldW) / oldH;
            }
        }

        // prepareRecorder needs oldW/oldH and newW/newH already set, because it resizes its probe
        // frame the same way to size the recorder.
        prepareRecorder();
        // Without a started recorder nothing can be exported: the export takes the cancel's
        // ending, which deletes the output, and its notification reports the failure.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        }

        // The constructor zeroed totalTime, so this equals max - min; 3,000,000 in the example
        // above.
        totalTime = totalTime + (max - min);
        totalVideoTime = totalTime;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                // A missing or unparsable rotation tag throws into the empty catch, which leaves
                // orientation at its previous value, 0 for a new instance.
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            } catch (Exception e) {

            }
        }
        iplBuffer = new IPLBuffer();
        // The producer thread shares iplBuffer with this consumer loop; the queue is the only
        // channel for frames between them.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        // Without a started recorder nothing is decoded.
        if (recorder != null) {
            grabberThread.start();
        }
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }

        // timeStamp follows the source position (sourceTime) of each entry taken. The producer's
        // final entry carries max as its source time, which ends this loop however the producer
        // stopped.
        long timeStamp = min;
        IplImageWithInfo iplImageWithInfo = null;

        // Counts consecutive entries without an image; the tenth ends the loop, matching the
        // producer's own limit of ten.
        int emptyCount = 0;
        while (timeStamp < max && !AppFlags.isVideoDeleteConversionProgress) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
            try {

                // take() blocks until the producer puts an entry. With no recorder, the cancel
                // flag is already set, so this loop never runs and never waits on a thread that
                // was not started.
                iplImageWithInfo = iplBuffer.get();
                if (iplImageWithInfo.iplImages == null) {
                    emptyCount++;
                    if (emptyCount < 10) {
                        timeStamp = iplImageWithInfo.sourceTime;
                    } else {
                        break;
                    }
                } else {
                    emptyCount = 0;
                    timeStamp = iplImageWithInfo.sourceTime;

                    // The converter turns the IplImage back into a Frame for the recorder. The
                    // image is then released, because the producer allocated it solely for this
                    // entry.
                    recorder.setTimestamp(iplImageWithInfo.timeStamp);
                    recorder.record(grabberConverter.convert(iplImageWithInfo.iplImages));
                    iplImageWithInfo.iplImages.release();
                    processingFrame = iplImageWithInfo.timeStamp;
                    emptyCount = 0;
                }
                // Example: processingFrame 1,500,000 of 3,000,000 gives 50.0, which becomes 50.
                // String.format uses the default locale, so where the decimal mark is a comma
                // parseDouble throws and the plain int cast gives the same whole number.
                double processedTimes100 = (double) processingFrame * 100.0;
                double progress = processedTimes100 / totalVideoTime;
                double roundedProgress;
                try {
                    roundedProgress = Double.parseDouble(String.format("%.1f", progress));
                } catch (Exception e) {
                    roundedProgress = (int) progress;
                }
                // vidProcess is 0 during this video pass and 1 during the audio pass.
                AppFlags.vidProcess = 0;
                percent = (int) roundedProgress;
                // progressVal only moves forward; a computed percent below the last published one
                // is ignored.
                if (prevProgress <= percent) {

                    AppFlags.progressVal = percent;
                    prevProgress = percent;

                }
                // Counts loop passes. Each pass sleeps at least 20 ms, so 50 passes take at least
                // one second.
                progressTemp++;
                if (progressTemp == 50) {
                    // nudge the shown progress forward while the real value stays low
                    if (prevProgress < 8 && percent < 8) {
                        // Only the threshold prevProgress and the local percent change here;
                        // progressVal is still written solely by the comparison above, once the
                        // real percent reaches that threshold.
                        prevProgress++;
                        percent = prevProgress;
                    }
                    progressTemp = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();

            } catch (FrameRecorder.Exception e) {
                // iplImageWithInfo is non-null here because record can only throw after get
                // returned. After releasing the image, the loop goes on with the next entry.
                if (iplImageWithInfo.iplImages != null) {
                    iplImageWithInfo.iplImages.release();
                }
                e.printStackTrace();
                System.gc();
            } finally {
                // percent 0 also matches, so early in the export this collects on every pass.
                if (percent % 10 == 0) {

                    System.gc();
                }
            }

        }
        System.gc();
        try {
            // This is a second pass over the source that copies only audio frames into the
            // recorder, which was opened with the source's channel count. It is skipped for mute
            // exports or after a cancel.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {

                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber.start();

                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (min > 0) {
                        grabber.setTimestamp(min);
                    }
                } catch (FrameGrabber.Exception e) {

                }
                // The audio stops once the grabber passes its start plus the length of the video
                // actually recorded. Example: a seek to 2,000,000 with 3,000,000 recorded stops
                // after 5,000,000, or earlier at the end of the file.
                long audioStart = grabber.getTimestamp();
                long videoLength = recorder.getTimestamp();
                long endTimeStamp = audioStart + videoLength;
                long lengthInTime = grabber.getLengthInTime();
                // Progress restarts at 0 for this pass, since processingFrame is measured from min
                // again.
                prevProgress = 0;
                try {
                    while (!(grabber.getTimestamp() > endTimeStamp || grabber.getTimestamp() >= lengthInTime)) {
                        if (AppFlags.isVideoDeleteConversionProgress) {
                            break;
                        }
                        // A null frame at the end of the stream makes f.image throw, and the catch
                        // below ends the pass.
                        Frame f = grabber.grabFrame();
                        // Frames that carry an image are skipped; the video was already written by
                        // the first pass.
                        if (f.image == null) {
                            recorder.record(f);
                            AppFlags.vidProcess = 1;
                            processingFrame = (grabber.getTimestamp() - min);
                            double progress = ((double) processingFrame * 100.0) / (double) totalVideoTime;
                            try {
                                progress = Double.parseDouble(String.format("%.1f", progress));
                            } catch (Exception e) {
                                progress = (int) progress;
                            }
                            percent = (int) progress;
                            if (prevProgress <= percent) {

                                AppFlags.progressVal = percent;
                                prevProgress = percent;

                            }
                        }
                    }
                } catch (Exception ee) {

                }

                try {
                    grabber.stop();
                    grabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                } catch (Exception ee) {

                }
            }
        } catch (Exception e) {

        }
        try {

            if (AppFlags.isVideoDeleteConversionProgress) {
                // AppFlags.strname holds the output path set in prepareRecorder, so a cancel or a
                // recorder that failed to start removes the partial file.
                deleteFileFromSDCard(AppFlags.strname);

            }
        } catch (Exception ee) {

        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Frees native images still queued when the consumer stopped early, so that buffered
            // frames are not left unreleased.
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;
        try {
            // Asks the media scanner to index the output. It runs again after releaseResource,
            // once the recorder has been stopped.
            scanMediaCard();
        } catch (Exception e) {

        }
        String CHANNEL_ONE_NAME = getString(R.string.app_name);
        String CHANNEL_ONE_ID = "my_channel_01";
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id matches the one created in startMyOwnForeground; on O and above a
        // notification needs its channel to exist before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        String contentText = "Export Successful";
        // Cancel flag with no recorder gives "Export Failed", cancel flag with a recorder gives
        // the cancel text, and no cancel flag gives success.
        if (AppFlags.isVideoDeleteConversionProgress) {
            contentText = recorder == null ? "Export Failed" : "Exporting video Cancel";
        } else {
            contentText = "Export Successful";
        }
        mNotifyBuilder.setContentText(contentText)
                .setProgress(0, 0, false);
        mNotifyBuilder.setAutoCancel(true);

        // Tapping opens the trim/mute creations screen with MainActivity beneath it in the back
        // stack.
        Intent resultIntent = new Intent(this, ActivityTrimMuteCreations.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyBuilder.setContentIntent(resultPendingIntent);

        // The same id overwrites the foreground notification, and stopForeground(false) then
        // leaves it visible so the user sees the result.
        notificationManager.notify(51016, mNotifyBuilder.build());
        stopForeground(false);
        // Stops the recorder, which finishes the output file, releases the wake lock and resets
        // the shared flags for the next export.
        releaseResource();
        try {
            scanMediaCard();
        } catch (Exception e) {

        }
    }

    /**
     * Picks the output folder, MyTrimVideo when the sound is kept and MyMuteVideo otherwise, and
     * names the file with the current milliseconds. It decodes the first video frame and resizes
     * it exactly as the producer will, so the recorder's dimensions match the frames it receives.
     * A FrameRecorder.Exception leaves recorder null, which onHandleIntent treats as failure;
     * other exceptions leave recorder as it was when they were thrown.
     */
    private void prepareRecorder() {

        String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor";
        dir = new File(dirpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!isOrignalSound) {
            dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyMuteVideo";
            dir = new File(dirpath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

        } else {
            dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MyTrimVideo";
            dir = new File(dirpath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        outputVideoFile = dir.getAbsolutePath() + "/CE_Video_" + System.currentTimeMillis() + ".mp4";
        // Publishes the output path so the cancel path can delete it.
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {

            }
        }
        FFmpegFrameGrabber probeGrabber = null;
        try {
            OpenCVFrameConverter.ToIplImage probeConverter = new OpenCVFrameConverter.ToIplImage();
            probeGrabber = new FFmpegFrameGrabber(inputVideoFile);
            probeGrabber.start();
            IplImage iplImage = null;
            iplImage = probeConverter.convert(probeGrabber.grab());
            while (iplImage == null) {
                Frame frame = probeGrabber.grab();
                if (frame == null) break;
                iplImage = probeConverter.convert(frame);
            }
            if (iplImage != null) {
                if (oldH != newH || oldW != newW) {
                    IplImage image = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
                    opencv_imgproc.cvResize(iplImage, image);
                    iplImage = image;
                }
            }
            imageWidth = iplImage.width();
            imageHeight = iplImage.height();
            // The producer transposes twice for 0 and 180, which keeps width and height, and once
            // for any other rotation, which swaps them; the recorder size follows the same rule. A
            // muted export gets a recorder with no audio stream.
            if (orientation == 0 || orientation == 180) {
                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, probeGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                }
            } else {
                if (isOrignalSound) {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, probeGrabber.getAudioChannels());
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                }

            }
            FFmpegLogCallback.set();
            // Encodes MPEG-4 video at 3 Mbps. The frame rate is the shared frameValue truncated to
            // int, and releaseResource resets it to 24 afterwards.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3_000_000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            recorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                probeGrabber.stop();
                probeGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the grabber the producer thread reads from; this runs on that thread, not the service
     * thread.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }

    int progressTemp = 0;
    int prevProgress = 0;

    /**
     * Producer side of the buffer. It seeks to min, decodes frames until the source position
     * reaches max or a cancel, skips audio frames, resizes and rotates each image, and queues it
     * with both its output offset and its source position.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            int nullCount = 0;
            OpenCVFrameConverter.ToIplImage resizeImgConverter = new OpenCVFrameConverter.ToIplImage();
            IplImage resizedImg = null;
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Only a positive min seeks; zero or negative starts from the beginning.
                if (min != 0) {
                    if (min > 0) {
                        imageGrabber.setTimestamp(min);
                    }
                }
            } catch (Exception e) {

            }
            long tstamp = min;
            long maxx = max;
            while (tstamp < maxx && !AppFlags.isVideoDeleteConversionProgress) {
                try {
                    Frame mainFrame;
                    try {
                        mainFrame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        // retry once before giving up
                        mainFrame = imageGrabber.grab();
                    }
                    // Audio frames are skipped without counting. A null frame counts toward the
                    // limit of ten and queues an empty entry at the current position, so the
                    // consumer keeps step.
                    if (mainFrame == null || mainFrame.audioChannels >= 1) {
                        if (mainFrame == null) {
                            nullCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, tstamp));
                            if (nullCount >= 10) {
                                break;
                            }
                        }
                        continue;
                    }
                    // resizedImg is allocated anew for each frame that needs scaling and is
                    // released once the rotated copy has been queued.
                    IplImage img1 = resizeImgConverter.convert(mainFrame);
                    if (img1 != null) {
                        if (oldH != newH || oldW != newW) {

                            resizedImg = IplImage.create(newW, newH, img1.depth(), img1.nChannels());
                            opencv_imgproc.cvResize(img1, resizedImg);
                            img1 = resizedImg;
                        }
                    }
                    // tstamp is the grabber position after this frame. The offset from min is
                    // clamped at 0 for frames decoded just before min; for example, a frame at
                    // 1,960,000 with min 2,000,000 is recorded at 0.
                    tstamp = imageGrabber.getTimestamp();
                    long recordTimeStamp = tstamp - min;
                    if (recordTimeStamp < 0) {
                        recordTimeStamp = 0;
                    }
                    if (img1 == null) {
                        nullCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, tstamp));
                        if (nullCount >= 10) {
                            break;
                        }
                        continue;

                    }
                    nullCount = 0;
                    // Transpose followed by flip code 1 (around the y axis) rotates 90° clockwise,
                    // and transpose followed by flip code 0 (around the x axis) rotates 90°
                    // counterclockwise. Rotation 270 takes the counterclockwise turn, and every
                    // other value takes the clockwise one.
                    IplImage firstImg = IplImage.create(img1.height(), img1.width(), img1.depth(), img1.nChannels());
                    opencv_core.cvTranspose(img1, firstImg);
                    if (orientation == 270) {
                        opencv_core.cvFlip(firstImg, firstImg, 0);
                    } else {
                        opencv_core.cvFlip(firstImg, firstImg, 1);
                    }
                    // Any rotation other than 0 and 180 queues the single-turn image as is.
                    // firstImg is not released here because the consumer now owns it.
                    if (orientation != 0) {
                        if (orientation != 180) {

                            iplBuffer.put(new IplImageWithInfo(firstImg, recordTimeStamp, tstamp));
                            if (resizedImg != null) {
                                try {
                                    resizedImg.release();
                                } catch (Exception e) {

                                }
                            }
                            continue;
                        }
                    }
                    // A second turn follows for 0 and 180. For 0 it is counterclockwise,
                    // cancelling the first turn; for 180 it is clockwise again, giving a half
                    // turn.
                    IplImage secondImg = IplImage.create(firstImg.height(), firstImg.width(), firstImg.depth(), firstImg.nChannels());
                    opencv_core.cvTranspose(firstImg, secondImg);
                    if (orientation == 180) {
                        opencv_core.cvFlip(secondImg, secondImg, 1);
                    } else {
                        opencv_core.cvFlip(secondImg, secondImg, 0);
                    }
                    iplBuffer.put(new IplImageWithInfo(secondImg, recordTimeStamp, tstamp));

                    // Only secondImg was queued, so the intermediate copy is freed here.
                    firstImg.release();
                    if (resizedImg != null) {
                        try {
                            resizedImg.release();
                        } catch (Exception e) {

                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    // The retried grab failed too; the consumer releases the recorder after its
                    // loop.
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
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
     * oldW/oldH hold the probed source size and newW/newH the target size; when they are equal,
     * both resize steps are skipped.
     */
    int oldH = 0;
    int oldW = 0;
    int newH = 0;
    int newW = 0;

    /**
     * Runs once at the end of onHandleIntent. Stopping the recorder finalizes the mp4 file.
     * Clearing the cancel flag here and at the start of onHandleIntent keeps a cancel from
     * carrying over into the next export.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            System.gc();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {

            }
        } catch (Exception e) {

        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * The scan is asynchronous; its callback clears the in-progress flag again once the media
     * store has processed the path.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * The queue holds at most 12 entries, so put blocks the producer when the encoder falls
     * behind, which bounds how many native images are alive at once.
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
         * Drains by take only while the queue is non-empty, so on the consumer thread it does not
         * wait for new entries; each queued image is released.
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
     * The producer passes the offset from min into timeStamp and the absolute
     * grabber position into sourceTime. Consumers compare sourceTime against max and give
     * timeStamp to the recorder, so output timestamps start at zero.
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
     * Asks the most recently constructed instance to stop itself.
     */
    public static void serviceClose() {
        servceobj.stopSelf();
    }

    /**
     * Deletes the MediaStore row whose DATA column equals the path, then the file itself, then
     * rescans the path on a separate thread so the media index drops the entry.
     */
    private void deleteFileFromSDCard(String path) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
        File fdelete = new File(path);
        if (fdelete.exists()) {
            fdelete.delete();
        }
        final String filetodelete = path;
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filetodelete}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        });
        thr.start();
    }

    /**
     * Creates the high-importance channel and posts an ongoing notification that opens
     * ActivityProgressShow. It uses the same id as the completion notification that later replaces
     * it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Notification notification;
        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...").setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
        startForeground(51016, notification);
    }

}
