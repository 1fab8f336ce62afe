/*
 * Shared steps for the list-tool tests. They run in the order homeTool, pick, openEditor, range,
 * then save, and row inspects the list afterwards. Each step drives Robolectric activities and
 * passes results between them by hand, with the gallery's pick travelling through the static
 * ActivityVideoGallery.videoUri. loudness and pixel read an output file back with
 * FFmpegFrameGrabber so tests can check its sound and picture. idle() runs the main looper between
 * steps, so work an activity posts is done before the next intent is read.
 */
package com.bellatra.magicvfly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.bellatra.magicvfly.ui.RangeSeekBar;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerMp3;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** A user's steps through the two list tools (home → gallery → list ↔ segment editor). */
public final class MergeSteps {

    /**
     * All helpers are static, so the class is never instantiated.
     */
    private MergeSteps() {
    }

    /** The home screen with every permission granted, after tapping the tool button. */
    public static MainActivity homeTool(int buttonId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(buttonId).performClick();
        return home;
    }

    /** The gallery `from` opened for a result returns `clip`; gives what `from` starts next. */
    public static ShadowActivity.IntentForResult pick(Activity from, File clip) {
        // This assertion fails if `from` started anything other than the gallery as its next
        // for-result activity.
        ShadowActivity.IntentForResult gallery = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
        ActivityVideoGallery.videoUri = clip.getAbsolutePath();
        shadowOf(from).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        // Idling lets the result handler finish. The returned value is null if `from` started
        // nothing further.
        idle();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Opens a segment editor and does the device's part of preparing its preview. */
    public static <T extends ActivityTrimmerMp3> T openEditor(Class<T> editor, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        idle();
        MediaPlayer player = new MediaPlayer();
        // The editor intent must carry the clip path under "videouripath" for the preview to load.
        player.setDataSource(intent.getStringExtra("videouripath"));
        player.prepare();
        VideoView view = (VideoView) activity.findViewById(R.id.addcutsvideoview);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        idle();
        return activity;
    }

    /** Drags the range bar's thumbs to fromMs and toMs. */
    public static void range(Activity editor, int fromMs, int toMs) {
        // The bar is given a 1000 px width; before layout its width is 0, and every touch would
        // land at the same point.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) editor.findViewById(R.id.seekLayout)).getChildAt(0);
        bar.layout(0, 0, 1000, 60);
        // Thumb positions are fractions of MP_DURATION. For example, with 2000 ms, fromMs 800
        // becomes 0.4.
        double max = ActivityTrimmerMp3.MP_DURATION;
        // Each drag starts at the thumb's current value so the touch lands on it. The minimum
        // thumb is moved first, then the maximum.
        drag(bar, bar.getSelectedMinValue().intValue() / max, fromMs / max);
        drag(bar, bar.getSelectedMaxValue().intValue() / max, toMs / max);
    }

    private static void drag(View bar, double from, double to) {
        // A 12 dp inset is assumed at each end, so x = inset + fraction × (width − 2·inset). At
        // density 1, 0.4 gives 12 + 0.4 × 976 = 402.4 px.
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * thumb;
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp, and y 30 is the middle of the 60 px bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (thumb + from * width), 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (float) (thumb + to * width), 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) (thumb + to * width), 30, 0));
    }

    /** Taps the editor's Save and hands its result back to the list that opened it. */
    public static void save(Activity editor, Activity list, Intent editorIntent) {
        editor.findViewById(R.id.btSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The test delivers the editor's result to the list itself, with null data, under the
        // intent that started the editor.
        shadowOf(list).receiveResult(editorIntent, Activity.RESULT_OK, null);
        idle();
    }

    /** Row `position` of a list screen's list, laid out as on a phone. */
    public static View row(Activity list, int position) {
        ListView listView = (ListView) list.findViewById(R.id.PhoneAudioList);
        // Measuring and laying out the list at 480×1600 makes it create row views. getChildAt
        // counts visible children, and row 0 is the first of them after this fresh layout.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 1600);
        return listView.getChildAt(position);
    }

    public static void idle() {
        // Runs every task currently due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Root-mean-square level of the file's sound between two times (s); 0 for no sound. */
    public static double loudness(File file, double from, double to) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        // Samples are requested as signed 16-bit. Both channels are interleaved in samples[0], so
        // each is counted as its own value.
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        grabber.start();
        double sum = 0;
        long count = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            // Frame timestamps are in microseconds; a frame counts when its start falls in [from,
            // to).
            double at = frame.timestamp / 1e6;
            if (at >= from && at < to) {
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                // The buffer is read with absolute get calls, so its position is left unchanged.
                for (int i = samples.position(); i < samples.limit(); i++) {
                    sum += samples.get(i) * (double) samples.get(i);
                    count++;
                }
            }
        }
        grabber.stop();
        grabber.release();
        // With no samples in the window the result is 0. An 8000-amplitude sine gives about
        // 8000/√2 ≈ 5657.
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    /** The {red, green, blue} of one pixel of the video's frame at a time (s). */
    public static int[] pixel(File file, double at, int x, int y) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        // The seek is given in microseconds, and grabImage returns the first picture frame decoded
        // after it.
        grabber.setTimestamp((long) (at * 1e6));
        Frame frame = grabber.grabImage();
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        // Pixels are read as three bytes each, stored blue, green, red. The triple is reversed
        // into red, green, blue, and & 0xff makes each byte unsigned.
        int p = y * frame.imageStride + x * 3;
        int[] rgb = {pixels.get(p + 2) & 0xff, pixels.get(p + 1) & 0xff, pixels.get(p) & 0xff};
        grabber.stop();
        grabber.release();
        return rgb;
    }
}
