/*
 * Test helper that plays both the user's part and the device's part for the editor tests. open
 * goes from the home screen through the gallery into an editor and completes the clip's
 * preparation; range, tap and music act inside the editor; save checks the hand-over to the
 * service and runs it. Services run through runWithin on a worker thread with its own looper and a
 * time limit. blockFolder and notice set up a failed export and read its result. Calls follow the
 * user's flow: open, then editing steps, then save.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.fenrevel.videoeditornew.AppFlags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;

/** What a user does in an editor, and the device's part of it, for the editor tests. */
public final class EditorRun {

    /**
     * Never instantiated; every helper is static.
     */
    private EditorRun() {
    }

    /**
     * From the home screen, with its permissions granted: taps the tool's button, picks the clip in
     * the gallery and opens the editor the home screen starts for it, letting the clip load.
     */
    static <T extends Activity> T open(Class<T> editor, int toolButton, File clip) throws Exception {
        // A static flag that outlives each test, so it is reset here as well as in save.
        AppFlags.isVideoConversionProgress = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tool button makes the home screen start the gallery for a result.
        tap(home, toolButton);
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        // The gallery's answer travels in this static, not in the result intent, which is left
        // empty.
        ActivityVideoGallery.videoUri = clip.getAbsolutePath();
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        // The home screen then starts the editor for a result.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        loaded(activity, clip);
        return activity;
    }

    /** The device's part once the editor has asked its VideoView to play the clip. */
    static void loaded(Activity activity, File clip) throws Exception {
        // Runs the setup work the editor posted, including its request to play the clip.
        shadowOf(Looper.getMainLooper()).idle();
        VideoView videoView = (VideoView) activity.findViewById(R.id.addcutsvideoview);
        // A MediaPlayer prepared on the clip is handed to the prepared listener the editor set on
        // its VideoView, which is called directly.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip.getAbsolutePath());
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        // Runs what the prepared listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the range bar's thumbs to the given shares of the clip. */
    static void range(Activity activity, double from, double to) {
        View bar = ((ViewGroup) activity.findViewById(R.id.seekLayout)).getChildAt(0);
        // Each thumb takes 12 dp at one end of the bar, and the track between them is the bar's
        // width less both thumbs.
        float thumb = 12 * activity.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * thumb;
        // The right thumb moves first, from the track's end, then the left from its start. For
        // example, at density 1 and a width of 424, thumb is 12 and the track 400, so to = 0.5
        // lands at x 212 and from = 0.25 at x 112.
        drag(bar, thumb + width, thumb + (float) to * width);
        drag(bar, thumb, thumb + (float) from * width);
    }

    private static void drag(View bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Taps a view of the editor, e.g. a choice. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The intent an editor sends a service for the source from its start to max ms, without extras. */
    public static Intent service(Class<?> type, File source, long max) {
        // min and max are sent as long extras.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("videoUri", source.getAbsolutePath())
                .putExtra("min", 0L).putExtra("max", max);
    }

    /** Puts a file where the output folder (under CE_VideoEditor) should be, so no output can be written. */
    public static void blockFolder(String folder) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/" + folder);
        // Creates CE_VideoEditor itself, so only the tool's own folder is blocked.
        file.getParentFile().mkdirs();
        // Fails if the name already exists, for example as a folder made earlier in the test.
        assertTrue(file.createNewFile());
    }

    /** The text of the notification a service left at its end. */
    public static String notice() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification recorded; with none, get(0) throws.
        return shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString();
    }

    /** Picks a music track and its start in the audio picker the editor opens. */
    static void music(Activity activity, File track, int minTime) {
        tap(activity, R.id.btnAddMusic);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The picker's answer carries the track's path and the start time in ms.
        Intent result = new Intent().putExtra("path", track.getAbsolutePath()).putExtra("minTime", minTime);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, result);
    }

    /**
     * Taps Save, checks that the editor handed over to its service as the home screen expects, and
     * runs the service it started; returns the service's output file.
     */
    static File save(Activity activity) throws Exception {
        // Reset so the asserts below can only pass if Save set these flags.
        AppFlags.isVideoConversionProgress = false;
        // 24 differs from the 25 checked below, so passing shows the editor wrote its own frame
        // rate.
        AppFlags.frameValue = 24;
        tap(activity, R.id.btSave);
        // Save only starts the service; its intent is read here and run below.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppFlags.isVideoConversionProgress);
        // The service's source and the shared AppFlags.strVidPath must name the same file.
        assertEquals(intent.getStringExtra("videoUri"), AppFlags.strVidPath);
        if (activity instanceof ActivityTrimmerBase) {
            // TestMedia's clips run at 25 frames a second.
            assertEquals(25, AppFlags.frameValue, 0.01);
        }
        run(intent);
        // AppFlags.strname holds the output path once the service has run.
        return new File(AppFlags.strname);
    }

    /** Runs a started IntentService's work as the service's worker thread would. */
    static void run(Intent intent) throws Exception {
        // Exports get up to 300 s.
        runWithin(intent, 300);
    }

    /**
     * Runs a started IntentService's work on a worker thread with its own looper, as the service's
     * own thread would, and fails if it has not ended within the given seconds.
     */
    @SuppressWarnings("unchecked")
    public static void runWithin(final Intent intent, int seconds) throws Exception {
        // The service class is read from the intent's component.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        final Service service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is found and opened by reflection. getDeclaredMethod
        // requires the class itself to declare it.
        final Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        final Exception[] failure = new Exception[1];
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // Gives the worker a looper, which code that creates a Handler on its own thread
                // needs.
                Looper.prepare();
                try {
                    work.invoke(service, intent);
                } catch (Exception e) {
                    // The service's own exception arrives wrapped in an InvocationTargetException
                    // and is kept for the test thread.
                    failure[0] = e;
                }
            }
        });
        // A daemon worker that never ends cannot keep the test JVM running.
        worker.setDaemon(true);
        worker.start();
        // join with a timeout returns whether or not the worker has ended, so the next line
        // checks.
        worker.join(seconds * 1000L);
        assertFalse("the service's work has not ended", worker.isAlive());
        // Once join has seen the worker end, its write to failure is visible here.
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
