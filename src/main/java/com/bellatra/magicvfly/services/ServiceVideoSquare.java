/*
 * Exports a video as an MP4 with 540x540 frames, running as an IntentService in the foreground.
 * onHandleIntent reads the source, trim range, frame shape and audio choices from the intent, then
 * opens the recorder. It starts an ImageGrabber thread that decodes, resizes and rotates frames
 * into a 12-slot blocking queue, while the handler thread takes each entry, shapes it as padded,
 * cropped or unchanged, and records it at its offset from the trim start. Afterwards it appends
 * either the source's own audio or a music track that is restarted until it covers the video.
 * Progress, cancel and output state are shared through static AppFlags fields and this class's
 * static counters; a cancel or failed start deletes the output, and every run ends with a
 * notification and releaseResource.
 */
package com.bellatra.magicvfly.services;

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
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * IntentService hands intents one at a time to onHandleIntent on its own worker thread;
 * onStartCommand here only adds the foreground notification before passing each intent on.
 */
public class ServiceVideoSquare extends IntentService{

    /**
     * Acquired at the start of onHandleIntent and released in releaseResource;
     * SCREEN_DIM_WAKE_LOCK keeps the CPU running with the screen dimmed while the export runs.
     */
    PowerManager.WakeLock wakeLock;

    File dir;

    /**
     * Offset in microseconds from min of the latest written video frame, or of the audio position
     * in the original-audio phase; divided by totalVideoTime to get the percent.
     */
    public static long processingFrame ;
    /**
     * Length of the trimmed range in microseconds, copied from totalTime after onHandleIntent adds
     * max - min; it is the divisor of every progress value.
     */
    static long totalVideoTime;
    static  long totalTime;
    /**
     * Last constructed instance, used by serviceClose to stop the service from static code.
     */
    public static  ServiceVideoSquare servceobj;

    /**
     * Each new instance resets the static progress counters and vidProcess to zero, so an export
     * starts at 0 percent; the name passed to super names the worker thread.
     */
    public ServiceVideoSquare() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime=0;
        servceobj=this;
        percent=0;
        AppFlags.vidProcess =0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both branches call startForeground with id 51016, the id the finished-export
        // notification reuses in onHandleIntent. From Android O a channel must exist first, so
        // that branch goes through startMyOwnForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else
        {
            Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            startForeground(51016, new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video Editor")
                    .setContentText("Exporting Video...")
                    .getNotification());
        }

        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // redelivery mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * servceobj is set only in the constructor, so this stops whichever instance was created last
     * and needs one to exist.
     */
    public static void serviceClose(){
        servceobj.stopSelf();
    }

    /**
     * videoUri is passed as a path string to FFmpegFrameGrabber and MediaMetadataRetriever;
     * audioUri, when present, names the music track used instead of the source's audio.
     */
    String inputVideoFile;
    String orignalaudioFile;
    String inputAudioFile;
    String inputAudioFileorignal;
    String outputVideoFile;
    String fname;
    /**
     * Rotation in degrees from the file's metadata, which decides how ImageGrabber turns each
     * frame; it keeps its value when the metadata can't be read or parsed.
     */
    int orientation;

    /**
     * Start offset into the music track in milliseconds; the skip loop multiplies it by 1000 to
     * compare with grabber timestamps in microseconds.
     */
    int musicPosition =0;

    public FFmpegFrameGrabber imageGrabber;
    public FFmpegFrameRecorder recorder;
    public FFmpegFrameGrabber soundGrabber;
    /**
     * Side of the square output in pixels; prepareRecorder opens the recorder at this size on both
     * axes, and outputType 0 scales to it.
     */
    int diamension=540;
    int imageWidth;
    int imageHeight;

    boolean flag=false;
    /**
     * oldW and oldH are the decoded size of the first video frame; newW and newH are the size
     * ImageGrabber resizes to, equal to the old size unless the frame is not square and its
     * shorter side is 720 or more.
     */
    int oldH=0;
    int oldW=0;
    int newH=0;
    int newW=0;

    /**
     * Trim range from the intent, converted from milliseconds to microseconds in onHandleIntent;
     * both default to 0, which leaves the range empty and skips the video loop.
     */
    long min;
    long max;

    /**
     * progressTemp counts consumer passes for the early progress nudge; prevProgress is the
     * highest percent reported so far, which keeps AppFlags.progressVal from moving back within a
     * phase.
     */
    int progressTemp= 0,prevProgress=0;
    /**
     * Builds the output path, opens a probe grabber only to reach the first frame, then creates
     * and starts the recorder. It must run after prepareSoundGrabber when a music path is set,
     * because the recorder takes its audio channel count from soundGrabber.
     */
    private void prepareRecorder() {
        File predir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
        if (!predir.exists()) {
            predir.mkdirs();
        }
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor/MySquareVideo");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The millisecond clock in the name gives each export its own file; AppFlags.strname keeps
        // the path so a cancel can delete it later.
        outputVideoFile =dir.getAbsolutePath() + "/CE_Video_"+System.currentTimeMillis()+".mp4";
        AppFlags.strname=outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                // Short.parseShort throws on a missing or non-numeric value, and the empty catch
                // then leaves orientation as it was.
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ee) {
            }
        }

        FFmpegFrameGrabber grabber = null;
        try {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            IplImage image;
            Frame frame;
            // skip until the first decodable video frame, or the end of the stream
            while ((image = converter.convert(frame = grabber.grab())) == null && frame != null) {

            }
            if (image != null) {
                if (oldH != newH || oldW != newW) {
                    int depthCopy = image.depth();
                    int nChannelsCopy = image.nChannels();
                    IplImage imNTemp = IplImage.create(newW, newH, depthCopy, nChannelsCopy);
                    opencv_imgproc.cvResize(image, imNTemp);
                }
            }
            // Both sides are diamension, so the recorder is 540x540 whichever orientation branch
            // runs below.
            imageWidth = diamension;
            imageHeight = diamension;

            // The audio channel count depends on the source: a music path takes soundGrabber's
            // channels even when isOrignalSound is set, the source's own audio takes the probe
            // grabber's, and no audio opens a video-only recorder.
            if (orientation == 0 || orientation == 180) {
                if (inputAudioFile == null) {
                    if (isOrignalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                    }
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    if (isOrignalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, grabber.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                    }
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
                }
            }


            FFmpegLogCallback.set();
            // MPEG-4 video in an MP4 container at 3,000,000 bit/s, with the frame rate taken from
            // AppFlags.frameValue cast to int; releaseResource later resets frameValue to 24.
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        } catch (Exception re) {
            re.printStackTrace();
            recorder = null;
        } finally {
            // The probe grabber is closed in both the normal and the failing path, so it never
            // stays open past this method.
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the decoder that ImageGrabber reads from; a failure is only printed, leaving
     * imageGrabber constructed but not started.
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
     * Opens the music track at its start; the music loop stops the old grabber and calls this
     * again for each pass, which rewinds the track.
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
     * The order is wake lock, then music grabber, then recorder; stopping the recorder writes the
     * end of the MP4. Afterwards the shared flags are reset, with frameValue back to 24. This runs
     * on failure from the audio loops as well as at the end, so it can run more than once.
     */
    private void releaseResource() {
        try {
            if(wakeLock.isHeld()){
                wakeLock.release();
            }

            if(inputAudioFile !=null && soundGrabber !=null) {

                soundGrabber.stop();
                soundGrabber.release();
            }


            garbageCollectMethod();

                try {

                    if(recorder!=null) {
                        recorder.stop();
                        recorder.release();
                    }

                } catch (FrameRecorder.Exception e) {

                }

        } catch (FrameGrabber.Exception e) {

        }
        // These resets let the next export start from a clean state: no conversion or cancel in
        // progress and vidProcess back to the value the video loop uses.
        AppFlags.isVideoConversionProgress=false;
        AppFlags.isVideoDeleteConversionProgress=false;
        AppFlags.frameValue=24;
        AppFlags.vidProcess =0;
    }
    /**
     * One queue entry. A null image marks a failed grab. sourceTime is the absolute source
     * timestamp in microseconds reached so far. timeStamp is the offset from min that the recorder
     * uses, and is 0 for failed entries.
     */
    private class IplImageWithInfo {
        public IplImageWithInfo(IplImage iplImage, long timestamp, long sourceTime) {

            this.iplImages = iplImage;

            this.timeStamp = timestamp;
            this.sourceTime = sourceTime;
        }

        IplImage iplImages;

        long timeStamp;
        long sourceTime;
    }

    /**
     * Hands frames from the ImageGrabber thread to the handler thread. With 12 slots, put blocks
     * the producer once 12 entries wait, which bounds how many decoded frames sit in native
     * memory, and take blocks the consumer until an entry arrives.
     */
    private class IPLBuffer{

        private static final int BUFFER_SIZE = 12;
        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImageWithInfo) throws InterruptedException {
            queue.put(iplImageWithInfo);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }
        /**
         * Drains what a cancel leaves behind and frees each image's native memory; take does not
         * wait here while this thread is the only one taking, since the loop checks isEmpty first.
         */
        public void releaseQueue(){
            while (!queue.isEmpty()) {
                try {
                    IplImageWithInfo iplImg= queue.take();
                    if( iplImg.iplImages != null ) {
                        iplImg.iplImages.release();

                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }

    IPLBuffer iplBuffer;
    Thread grabberThread;

    /**
     * Producer side: decodes the trim range, resizes and rotates each video frame, and queues it
     * with its timestamps; each queued image is newly created, and the consumer releases it after
     * recording.
     */
    private class ImageGrabber implements Runnable {

        IPLBuffer iplBuffer;
        public ImageGrabber(IPLBuffer iplBuffer) {
            this.iplBuffer = iplBuffer;
        }

        @Override
        public void run() {
            OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
            IplImage oldImage = null;

            // The decoder is opened on this thread and stopped at the end of run, so it lives only
            // within this thread.
            prepareImageGrabber();

            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Seeks only for a positive min; 0 starts from the beginning, and a failed seek is
                // ignored, so decoding then starts at the stream start while count still starts at
                // min.
                if (min != 0) {
                    if (min > 0) {
                        imageGrabber.setTimestamp(min);
                    }
                }
            } catch (Exception ee) {
            }

            long startTime = min;
            long endTime = max;
            long count=startTime;

            Frame f;
            int errorCount=0;
            // count is the source timestamp of the last decoded frame in microseconds; the loop
            // ends once it reaches max or the export is cancelled.
            while ((count < endTime)&&!AppFlags.isVideoDeleteConversionProgress)
            {

                try {
                    try {
                        // A grab exception gets one retry. A second exception falls to the outer
                        // catch, which stops the thread.
                        f = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        f = imageGrabber.grab();
                    }
                    // Audio frames are skipped without counting as errors; each null frame queues
                    // a failed entry, and the tenth without a good frame between them stops
                    // decoding.
                    if (f == null || f.audioChannels > 0) {
                        if (f == null) {
                            errorCount++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, count));
                            if (errorCount >= 10) {
                                break;
                            }
                        }
                        continue;
                    }

                    IplImage image = converter.convert(f);

                    if (image != null) {
                        // Resizing happens only when onHandleIntent chose a smaller size, e.g.
                        // 1920x1080 to 960x540; oldImage keeps the resized copy so it can be freed
                        // once the rotated copy is queued.
                        if (oldH != newH || oldW != newW) {
                            int depthCopy = image.depth();
                            int nChannelsCopy = image.nChannels();
                            IplImage imNTemp = IplImage.create(newW, newH, depthCopy, nChannelsCopy);
                            opencv_imgproc.cvResize(image, imNTemp);
                            image = imNTemp;
                            oldImage = imNTemp;
                        }
                    }

                    // Example: with min at 2,000,000 µs, a frame at 2,040,000 µs is recorded at
                    // offset 40,000 µs; a frame timed before min after the seek gets offset 0
                    // instead of a negative one.
                    count=imageGrabber.getTimestamp();
                    long recordTimeStamp=count-startTime;
                    if(recordTimeStamp<0){
                        recordTimeStamp=0;
                    }

                    if (image == null) {
                        errorCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, count));

                        if(errorCount>=10) {
                            break;
                        }
                        else{
                            continue;
                        }
                    } else {
                        // A good frame resets the count, so only failures in a row reach the limit
                        // of ten.
                        errorCount=0;
                    }

                    final IplImage newIplImage = image;

                    IplImage dest;
                    try {
                        // dest swaps width and height for the transpose; on OutOfMemoryError a
                        // collection is requested and the allocation is tried once more, and a
                        // second failure is not caught here.
                        dest = IplImage.create(newIplImage.height(),newIplImage.width(), newIplImage.depth(), newIplImage.nChannels());
                    }catch (OutOfMemoryError ee) {
                        garbageCollectMethod();
                        dest = IplImage.create(newIplImage.height(), newIplImage.width(), newIplImage.depth(), newIplImage.nChannels());
                    }
                    // rotate by 90 degrees in the direction given by the rotation metadata
                    opencv_core.cvTranspose(newIplImage, dest);
                    // A transpose followed by a flip around the y axis (code 1) turns the frame 90
                    // degrees clockwise; a flip around the x axis (code 0), used for 270, turns it
                    // counter-clockwise.
                    if (orientation != 270) {
                        opencv_core.cvFlip(dest, dest, 1);
                    } else {
                        opencv_core.cvFlip(dest, dest, 0);
                    }

                    // For 90 and 270 the turned frame is queued as is, so a 1920x1080 source
                    // tagged 90 becomes a 540x960 portrait frame after the resize.
                    if (orientation != 0 && orientation != 180) {
                        iplBuffer.put(new IplImageWithInfo(dest, recordTimeStamp, count));
                        if(oldImage!=null){
                            try {
                                oldImage.release();
                            }catch (Exception ee){

                            }
                        }
                    } else {
                        // unrotated videos are turned back a second time
                        IplImage destNew;
                        try {
                            destNew = IplImage.create(dest.height(), dest.width(), dest.depth(), dest.nChannels());
                        } catch (OutOfMemoryError ee) {
                            garbageCollectMethod();
                            destNew = IplImage.create(dest.height(), dest.width(), dest.depth(), dest.nChannels());
                        }
                        opencv_core.cvTranspose(dest, destNew);
                        // For 0 this second turn is counter-clockwise and undoes the first, giving
                        // the frame as decoded; for 180 it is clockwise again, a half turn in
                        // total.
                        if (orientation != 180) {
                            opencv_core.cvFlip(destNew, destNew, 0);
                        } else {
                            opencv_core.cvFlip(destNew, destNew, 1);
                        }

                        iplBuffer.put(new IplImageWithInfo(destNew, recordTimeStamp, count));
                        dest.release();
                        if(oldImage!=null){
                            try {
                                oldImage.release();
                            }catch (Exception ee){

                            }
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupted put drops that frame and decoding goes on; a grab that throws
                    // on its retry as well ends the loop.
                    e.printStackTrace();
                    continue;
                } catch (FrameGrabber.Exception e) {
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
     * The shaped frame the consumer records; CropSquareImaege writes its result here instead of
     * returning it.
     */
    IplImage im=null;
    /**
     * Whole-number progress of the current phase, also used to space out collection requests in
     * the consumer loop.
     */
    static int percent;
    /**
     * Only requests a collection; System.gc() calls Runtime.getRuntime().gc(), so both branches
     * ask for the same thing, and any exception falls back to System.gc().
     */
    public void garbageCollectMethod(){
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Runtime.getRuntime().gc();
                } catch (Exception ee) {
                    System.gc();
                }
            } else {
                System.gc();
            }
        }catch (Exception ee){
            System.gc();
        }
    }
    /**
     * Runs on the worker thread and does the whole export before returning. The rotation extra
     * sets outputType, the frame shape, not the rotation; orientation comes from the file's
     * metadata.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // acquire without a timeout holds the lock until releaseResource releases it.
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
        if(!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Every loop below checks isVideoDeleteConversionProgress, so setting it to true while
        // this runs cancels the export; clearing it here drops any earlier request.
        AppFlags.isVideoConversionProgress=true;
        AppFlags.isVideoDeleteConversionProgress=false;
        inputVideoFile = intent.getStringExtra("videoUri");


        inputAudioFile = intent.getStringExtra("audioUri");

        musicPosition = intent.getIntExtra("musicPosition",0);

        outputType = intent.getIntExtra("rotation",0);

        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        colorFinal= intent.getStringExtra("colorBack");

        OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

        AppFlags.strVidPath=inputVideoFile;

        this.min = intent.getLongExtra("min", 0);
        this.max= intent.getLongExtra("max", 0);

        // Milliseconds to microseconds, the unit of FFmpegFrameGrabber timestamps; a trim from
        // 2,000 to 32,000 ms becomes 2,000,000 to 32,000,000.
        this.min=this.min*1000;
        this.max=this.max*1000;

        FFmpegFrameGrabber grabber;
        try {
            // A throwaway grabber finds the size of the first decodable frame; if none decodes,
            // oldW and oldH stay 0 and no resize is chosen below.
            grabber = new FFmpegFrameGrabber(inputVideoFile);

            grabber.start();
            IplImage image;
            Frame frame;
            while ((image = converter.convert(frame = grabber.grab())) == null && frame != null) {

            }
            if (image != null) {
                oldH = image.height();
                oldW = image.width();
            }
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception ee) {
                ee.printStackTrace();
            }
            garbageCollectMethod();

        } catch (FrameGrabber.Exception fe) {
            fe.printStackTrace();
        }
        garbageCollectMethod();
        newH=oldH;
        newW=oldW;
        // Only a shorter side of 720 or more is scaled down to 540, keeping the aspect ratio with
        // integer division: a 1080x1920 portrait frame becomes 540x960, and a 1280x720 landscape
        // one 960x540.
        if (oldH > oldW) {
            if (oldW >= 720) {
                newW = 540;
                newH = (newW * oldH) / oldW;
            }
        } else if (oldW > oldH) {
            if (oldH >= 720) {
                newH = 540;
                newW = (newH * oldW) / oldH;
            }
        }
        // The music grabber must be open before prepareRecorder, which reads its channel count.
        if (inputAudioFile != null) {
            prepareSoundGrabber();
        }
        prepareRecorder();
        // Without a started recorder nothing can be exported: the export takes the cancel's
        // ending, which deletes the output, and its notification reports the failure.
        if (recorder == null) {
            AppFlags.isVideoDeleteConversionProgress = true;
        }

        // val is fixed at 1.0. %.1f formats with the default locale, so where the decimal mark is
        // a comma parseDouble throws and the catch truncates to 1, the same value; totalTime
        // therefore grows by max - min.
        double val=1.0;
        try{
            val = Double.parseDouble(String.format("%.1f", val));
        }catch (Exception e){
            val=(int)val;
        }

        if(val<0) {

            totalTime = (long) (totalTime + ((max - min) * -val));
        }else{
            totalTime = (long) (totalTime + ((max - min) / val));

        }

        totalVideoTime=totalTime;
        // ImageGrabber reads orientation, so it has to be set before the thread starts below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ee) {
            }
        }

       // The producer runs on its own thread while this one encodes, so decoding and encoding
       // overlap; take blocks anyway, so the 30 ms sleep only delays the first take.
       iplBuffer = new IPLBuffer();
       grabberThread = new Thread(new ImageGrabber(iplBuffer));
       // Without a started recorder nothing is decoded.
       if (recorder != null) {
           grabberThread.start();
       }
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // The consumer keeps its own errorCount and count; count follows each entry's sourceTime,
        // so the producer's final entry at max ends the loop.
        int errorCount=0;
        long startTime = min;
        long duration = max;

        long count = startTime;
        IplImageWithInfo iplImageWithInfo = null;

    while ((count<duration)&&!AppFlags.isVideoDeleteConversionProgress)

    {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        try {
            im=null;
            iplImageWithInfo = iplBuffer.get();
            IplImage iplImage = iplImageWithInfo.iplImages;
            // Failed entries advance count without recording anything; the tenth in a row ends the
            // loop even before the end entry arrives.
            if (iplImage == null) {
                errorCount++;
                if(errorCount<10){
                    count=iplImageWithInfo.sourceTime;
                }
                else{
                    if (percent % 8 == 0) {
                        garbageCollectMethod();
                    }
                    break;
                }
            } else {
                errorCount=0;
                count=iplImageWithInfo.sourceTime;
                // The recorder timestamp is the offset from min, so the output starts at 0
                // whatever the trim start.
                recorder.setTimestamp(iplImageWithInfo.timeStamp);

                // outputType selects the frame shape. 0 pads to a square on colorFinal and scales
                // to 540x540, 1 centre-crops to a square, and 2 keeps the frame unchanged.
                if(outputType==0) {
                    im = iplImage;
                    im=createSquaredBitmap(im,diamension,diamension);

                }
                else if(outputType==1) {
                    CropSquareImaege(iplImageWithInfo.iplImages);
                }
                else if(outputType==2) {
                    im =iplImageWithInfo.iplImages;
                }

                // converter turns the shaped IplImage back into a Frame; im is null at the top of
                // each pass and only outputType 0, 1 or 2 sets it.
                recorder.record(converter.convert(im));


                iplImageWithInfo.iplImages.release();

                im.release();

                ServiceVideoSquare.processingFrame = iplImageWithInfo.timeStamp;
            }
            long processingFrame = ServiceVideoSquare.processingFrame;
            // Example: an offset of 4,500,000 µs in a 30,000,000 µs range gives 15.0, so percent
            // is 15; the string round trip has the same comma-locale fallback as val above.
            double progress = (100d * processingFrame) / totalVideoTime;
            try{
                progress = Double.parseDouble(String.format("%.1f", progress));
            }catch (Exception e){
                progress=(int)progress;
            }

            // vidProcess 0 marks the video phase; the original-audio loop sets it to 1.
            AppFlags.vidProcess =0;

            percent=(int)progress;
            if(prevProgress<=percent) {
                AppFlags.progressVal = percent;
                prevProgress=percent;
            }
            // nudge the progress forward at the start while the first frames are slow
            progressTemp++;
            // Every 50 passes, prevProgress is raised by one while both it and percent are below 8.
            // percent is recomputed from the timestamp on the next pass.
            if(progressTemp==50){
                if(!((prevProgress>=8)||(percent>=8))) {
                    prevProgress = prevProgress + 1;
                    percent=prevProgress;
                }
                progressTemp=0;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            garbageCollectMethod();
        } catch (FrameRecorder.Exception ee) {
            // A recording error frees the source image and the loop goes on, so that frame is
            // dropped rather than ending the export.
            if(iplImageWithInfo.iplImages!=null){
                iplImageWithInfo.iplImages.release();
            }
            ee.printStackTrace();
            garbageCollectMethod();
        }
        // percent % 8 is 0 at 0, 8, 16 and so on, so a collection is requested on every pass while
        // progress sits at one of those values, including each pass before 1 percent.
        if (percent % 8 == 0) {
            garbageCollectMethod();
        }
    }

        garbageCollectMethod();

        // The source's own audio is copied by a second grabber from min for the length of video
        // written: audioEndTime is where the seek landed plus the recorder's timestamp, and the
        // copy also stops at the source's end or a cancel.
        if (isOrignalSound&&(!AppFlags.isVideoDeleteConversionProgress)){

            try {

                    grabber = new FFmpegFrameGrabber(inputVideoFile);
                    try {
                        grabber.start();
                    } catch (FrameGrabber.Exception ee) {
                        ee.printStackTrace();
                    }
                    if(min>0) {
                        grabber.setTimestamp(min);
                    }
                Frame frame;

                long audioEndTime=grabber.getTimestamp()+recorder.getTimestamp();
                long grabberDuration = grabber.getLengthInTime();
                // Resetting prevProgress lets the audio phase report its own percent from 0, which
                // the check below would otherwise hold under the video phase's last value.
                prevProgress=0;

                while((grabber.getTimestamp() <= audioEndTime)&&(grabber.getTimestamp()<grabberDuration)&&!AppFlags.isVideoDeleteConversionProgress) {

                    try {
                        frame = grabber.grabFrame();
                        // Only audio frames are written and video frames from this grabber are
                        // skipped; any exception ends the copy.
                        if (frame.image != null) {
                            continue;
                        }
                        recorder.record(frame);
                        AppFlags.vidProcess =1;

                        // Here processingFrame is the audio position after min, so the percent
                        // measures audio written against the trimmed length.
                        ServiceVideoSquare.processingFrame = grabber.getTimestamp() - min;
                        long processingFrame = ServiceVideoSquare.processingFrame;
                        val = (100d * processingFrame) / totalVideoTime;
                        try {
                            val = Double.parseDouble(String.format("%.1f", val));
                        } catch (Exception e) {
                            val = (int) val;
                        }
                        percent=(int) val;
                       if(prevProgress<=percent) {
                            AppFlags.progressVal = percent;
                            prevProgress=percent;
                        }
                    } catch (FrameGrabber.Exception e) {
                        break;
                    } catch (Exception ee) {
                        break;
                    }
                }
               try{
                  grabber.stop();
                  grabber.release();
              }catch(FrameGrabber.Exception ee){
                  ee.printStackTrace();
              }

            } catch (Exception ee) {

            }

        }

        // Music is added only when an audio path was given, and only after the video loop, so the
        // recorder's timestamp already holds the video length on the first pass.
        try {
            if (inputAudioFile != null) {
                long leadInTime = 0;
                long musicWritten=0,musicLength=0, videoLength=0;
                // Another pass runs while the total written is at most videoLength, no cancel is
                // set, and the last pass moved past leadInTime; a pass that reads nothing ends the
                // loop instead of repeating.
                boolean firstPass=true;
                // the music track is restarted until it covers the whole recorded video
                do {
                    if (inputAudioFile != null) {
                        try {
                            // Stopping, releasing and reopening the grabber rewinds the track to
                            // its start for each pass.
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

                    // This skips musicPosition, given in milliseconds, before copying; ten
                    // consecutive null frames end the skip early. leadInTime keeps the
                    // timestamp reached, so the skipped part is not counted as written.
                    if(musicPosition>0){
                        Frame frame;
                        leadInTime=0;
                        int failCount=0;
                        while (leadInTime<musicPosition*1000) {
                            frame= soundGrabber.grabFrame();
                            leadInTime=soundGrabber.getTimestamp();
                            if(frame==null){
                                if(++failCount>10){
                                    break;
                                }
                            }else{
                                failCount=0;
                            }
                        }

                    }
                    // musicLength and videoLength are fixed on the first pass: the track's full
                    // length and the recorded video length, both in microseconds.
                    if(firstPass) {
                        musicLength=soundGrabber.getLengthInTime();
                        videoLength=recorder.getTimestamp();
                        firstPass=false;
                    }
                    Frame frame;
                    int cnt1=0;
                    // Each pass copies while the total written, counting this pass from
                    // leadInTime, stays within videoLength and the track has not ended; video
                    // frames in the music file are skipped.
                    while ((musicWritten + soundGrabber.getTimestamp() - leadInTime
                            <= videoLength)&&(soundGrabber.getTimestamp()<musicLength)&&!AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            frame = soundGrabber.grabFrame();
                            if (frame.image != null) {
                                continue;
                            }
                            recorder.record(frame);
                        } catch (FrameRecorder.Exception e) {
                            // A recorder or grabber error stops the recorder through
                            // releaseResource before leaving the pass; other exceptions are
                            // tolerated twice and the third ends it.
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception ee) {

                            if(++cnt1>2)
                                    break;
                        }
                    }
                    // musicWritten sums the audio written over all passes. With 30 s of video,
                    // a 20 s track and musicPosition 5 s, the first pass writes 15 s and the
                    // second reaches 30 s.
                    musicWritten = musicWritten + soundGrabber.getTimestamp() - leadInTime;
                } while (musicWritten <= videoLength && !AppFlags.isVideoDeleteConversionProgress
                        && soundGrabber.getTimestamp() > leadInTime);
            }
        }catch (Exception ee){
            ee.printStackTrace();
        }


        // A cancel, or a recorder that never started, removes the output file and its MediaStore
        // entry.
        try {
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        }catch (Exception ee){

        }
        // Entries the consumer never took are freed only when the export was cancelled.
        if(AppFlags.isVideoDeleteConversionProgress) {
            iplBuffer.releaseQueue();
        }
        AppFlags.isVideoConversionProgress = false;
        try {
            // This scan comes before releaseResource stops the recorder; the one at the end of the
            // method runs after the MP4 is finished.
            scanMediaCard();
        }catch (Exception ee){

        }
        String appName = getString(R.string.app_name);
        NotificationCompat.Builder mNotifyBuilder;
        NotificationManager mNotificationManager=null;

        String temp="";
        // A null recorder means the export never started; otherwise a set cancel flag means it was
        // stopped while running.
        if(AppFlags.isVideoDeleteConversionProgress){
            temp = recorder == null ? "Export Failed" : "Exporting video Cancel";
        }else {
            temp = "Export Successful";
        }
        mNotifyBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video Editor")
                .setContentText(temp);
        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O the channel has to exist before notify; creating it again with the same
        // id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    appName,
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);

        }

        // setProgress(0, 0, false) shows no progress bar, and auto-cancel removes the notification
        // once tapped.
        mNotifyBuilder.setContentText(temp)
                .setProgress(0, 0, false);

        mNotifyBuilder.setAutoCancel(true);
        // The back stack is built from the parents declared for MainActivity followed by
        // ActivityResizeSquareCreations, which the tap opens.
        Intent resultIntent =new Intent(this,ActivityResizeSquareCreations.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mNotifyBuilder.setContentIntent(resultPendingIntent);
        // This is posted under the foreground notification's id 51016 and stays once the service
        // leaves the foreground.
        mNotificationManager.notify(51016, mNotifyBuilder.build());
        stopForeground(false);
        // releaseResource runs after the notification is posted, so the recorder is stopped and
        // the flags reset only once everything else is done.
        releaseResource();
        try {
            scanMediaCard();
        }catch (Exception ee){

        }
    }

    /**
     * Asks the media scanner to index the output file; the callback clears
     * isVideoConversionProgress again when the scan completes.
     */
    private void scanMediaCard(){
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputVideoFile},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception ee) {

        }
    }

    /**
     * Removes a file in three steps: the MediaStore row whose DATA column holds this path, the
     * file itself, then a scan of the path on a new thread.
     */
    private void deleteFileFromSDCard(final String filePath){
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        File fdelete = new File(filePath);
        if (fdelete.exists()) {
            fdelete.delete();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(),
                        new String[]{filePath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            }
        });
        thread.start();
    }

    /**
     * This centre-crops to a square of the shorter side, since cropratio is 1. A 960x540 frame
     * gives a 540x540 region starting at x = 210. The result goes into the field im, and source is
     * released.
     */
    void CropSquareImaege(IplImage source) {

        int width = 0, height = 0;

        if (source != null) {
            width = source.width();
            height = source.height();
        }

        CvRect rect_image;
        float imageratio = width / (float) height;
        float cropratio = (float) diamension / (float) diamension;

        if (imageratio > cropratio) {
            // diamension / diamension cancels, so the crop side is simply the shorter side of the
            // frame.
            int neww = height * diamension / diamension;
            rect_image = opencv_core.cvRect((width - neww) / 2, 0, neww, height);
        } else {
            // A 540x960 portrait frame gives a 540x540 region starting at y = 210.
            int newh = width * diamension / diamension;
            rect_image = opencv_core.cvRect(0, (height - newh) / 2, width, newh);
        }
        // The ROI limits cvCopy to the rectangle, so im receives only the centred square.
        opencv_core.cvSetImageROI(source, rect_image);
        im =  IplImage.create(rect_image.width(), rect_image.height(), source.depth(), source.nChannels());
        opencv_core.cvCopy(source, im);

        source.release();
       garbageCollectMethod();

    }

    /**
     * Pads a frame to a square on colorFinal and scales it: a 960x540 frame is drawn at y = 210 on
     * a 960x960 canvas, leaving 210-pixel bands above and below, before ScalingUtilities scales it
     * with CROP to width x height. The source image is left for the caller to release.
     */
    public IplImage createSquaredBitmap(IplImage srcBmp, int width, int height) {


        Bitmap bmp=ipltoBitmap(srcBmp);

        int dim = Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(dstBmp);

        // colorFinal must be a string Color.parseColor accepts, such as #000000; otherwise it
        // throws IllegalArgumentException.
        canvas.drawColor(Color.parseColor(colorFinal));
        canvas.drawBitmap(bmp, (dim - bmp.getWidth()) / 2, (dim - bmp.getHeight()) / 2, null);

        ScalingUtilities scalingUtilities=new ScalingUtilities();
        Bitmap finalBitmap = scalingUtilities.createScaledBitmap(dstBmp, width, height, ScalingUtilities.ScalingLogic.CROP);

        IplImage  image1=bitmaptoIpl(finalBitmap);
        dstBmp.recycle();
        finalBitmap.recycle();
        return image1;
    }

    /**
     * Copies the bitmap's bytes unchanged into a new 8-bit 4-channel image; with 4 bytes per pixel
     * each row is already 4-byte aligned, so the two buffer layouts match and no row padding
     * shifts pixels.
     */
    public IplImage bitmaptoIpl(Bitmap im) {
        IplImage image = IplImage.create(im.getWidth(), im.getHeight(),
                opencv_core.IPL_DEPTH_8U, 4);
        im.copyPixelsToBuffer(image.getByteBuffer());

        return image;
    }

    /**
     * Expects an 8-bit 3-channel BGR image, the layout COLOR_BGR2RGBA reads; the RGBA copy matches
     * the byte order ARGB_8888 uses in memory, so copyPixelsFromBuffer needs no further
     * conversion.
     */
    public Bitmap ipltoBitmap(final IplImage image) {
        IplImage rgbaImage = IplImage.create(image.width(), image.height(), image.depth(), 4);
        opencv_imgproc.cvCvtColor(image, rgbaImage, opencv_imgproc.COLOR_BGR2RGBA);
        Bitmap bmp = Bitmap.createBitmap(rgbaImage.width(), rgbaImage.height(),
                Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(rgbaImage.getByteBuffer());
        return bmp;
    }


    /**
     * onHandleIntent assigns all three from the rotation, colorBack and isOrignalSound extras
     * before any frame is shaped.
     */
    int outputType=0;
    String colorFinal="#000000";
    boolean isOrignalSound =false;


    /**
     * Creates the high-importance channel my_channel_01 and starts the foreground notification on
     * it, whose tap opens ActivityProgressShow; later builder calls repeat the icon and title, and
     * the last value set wins.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        startForeground(51016, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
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

}
