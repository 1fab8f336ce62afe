/*
 * Runs a real trim/mute export through ServiceVideoTrimMute under Robolectric and checks what
 * ActivityProgressShow shows and where it goes next. startExport makes a clip and sets the static
 * AppFlags. It creates the service without running it, then builds MainActivity and follows the
 * progress screen that MainActivity starts for result. runService then calls onHandleIntent with
 * the same intent: on a worker thread when the test must poll and cancel meanwhile, or inline when
 * only the end matters. startExport must come first, because runService uses the service and
 * intent it stores.
 */
package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bellatra.magicvfly.HomeScreenTest;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.mycreations.trimmute.ActivityTrimMuteCreations;
import com.bellatra.magicvfly.services.ServiceVideoTrimMute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

/** The progress screen over a real trim/mute export, shown by the home screen as after an editor's Save. */
@RunWith(RobolectricTestRunner.class)
public class ProgressScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity home;
    private ShadowActivity.IntentForResult toProgress;
    private ActivityProgressShow progress;
    private ServiceVideoTrimMute service;
    private Intent export;

    @Before
    public void setUp() {
        // AppFlags fields are static and outlive a test in the same JVM, so progressVal and
        // isVideoDeleteConversionProgress are reset before each test.
        Settings.getSettings(app).setRatingFlag(true);
        AppFlags.progressVal = 0;
        AppFlags.isVideoDeleteConversionProgress = false;
    }

    /** What an editor's Save leaves: the export set up and flagged; then the home screen opens progress. */
    private void startExport(int activityType, boolean sound, double seconds) throws Exception {
        File clip = TestMedia.clip("in.mp4", 160, 120, seconds, sound);
        AppFlags.activityType = activityType;
        // max is in milliseconds and min is 0, so the whole clip is kept: 6 seconds gives max
        // 6000.
        export = new Intent(app, ServiceVideoTrimMute.class).putExtra("videoUri", clip.getAbsolutePath())
                .putExtra("min", 0L).putExtra("max", (long) (seconds * 1000)).putExtra("isOrignalSound", sound);
        // create() only sets the service up; the export itself runs later, when runService invokes
        // onHandleIntent.
        service = Robolectric.buildService(ServiceVideoTrimMute.class, export).create().get();
        AppFlags.isVideoConversionProgress = true;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        toProgress = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.RESULT_PROGRESS_ACTIVITY, toProgress.requestCode);
        // Built from the captured intent, so the progress screen gets exactly the extras the home
        // screen sent.
        progress = Robolectric.buildActivity(ActivityProgressShow.class, toProgress.intent).setup().get();
    }

    private void runService() {
        try {
            // getDeclaredMethod and setAccessible reach the service's own onHandleIntent whatever
            // its access, and invoke runs the export on the calling thread.
            Method handle = ServiceVideoTrimMute.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, export);
        } catch (Exception e) {
            // Unchecked, so runService can be called from Runnable.run; a failure inside the
            // export arrives wrapped in an InvocationTargetException.
            throw new RuntimeException(e);
        }
    }

    private String text(int id) {
        return ((TextView) progress.findViewById(id)).getText().toString();
    }

    @Test
    public void progressRisesAndCancelStopsTheExportLeavingNoFile() throws Exception {
        startExport(11, true, 6);
        // The export gets its own thread so the test thread can keep idling the main looper and
        // press Cancel partway through.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                runService();
            }
        });
        worker.start();
        int first = 0, last = 0;
        long deadline = System.currentTimeMillis() + 60000;
        // Polls until a first nonzero reading and a later one at least 10 higher, or until 60 s
        // pass: a first reading of 4 waits for 14. Each turn sleeps 100 ms and advances the main
        // looper by 500 ms.
        while ((first == 0 || last < first + 10) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Text such as "37 %" becomes 37; text in any other shape makes parseInt throw.
            last = Integer.parseInt(text(R.id.txtProgress).replace(" %", ""));
            if (first == 0) {
                first = last;
            }
        }
        assertTrue(first > 0 && last >= first + 10);
        assertEquals("Processing video", text(R.id.txtStage));
        // The output must exist now, so that its absence after Cancel shows the partial file was
        // removed.
        File output = new File(AppFlags.strname);
        assertTrue(output.exists());

        HomeScreenTest.click(progress, "Cancel");
        worker.join(60000);
        assertFalse(worker.isAlive());
        assertFalse(output.exists());
        assertTrue(progress.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(progress).getResultCode());
        assertFalse(home.isFinishing());
    }

    @Test
    public void finishedExportOpensItsCreationListOverANewHomeScreen() throws Exception {
        startExport(12, false, 2);
        runService();
        assertTrue(new File(AppFlags.strname).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Robolectric hands back the latest start first, so the creation list, started last, comes
        // out before the new MainActivity.
        Intent second = shadowOf(progress).getNextStartedActivity();
        Intent first = shadowOf(progress).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(ActivityTrimMuteCreations.class.getName(), second.getComponent().getClassName());
        assertTrue(progress.isFinishing());
        // Feeds the progress screen's result to the old home screen as the framework would; that
        // screen must then finish.
        shadowOf(home).receiveResult(toProgress.intent, shadowOf(progress).getResultCode(), null);
        assertTrue(home.isFinishing());
    }
}
