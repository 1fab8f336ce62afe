/*
 * Checks the rotate and flip editors through their radio choices, and their services directly.
 * export opens the editor on the clip field, which each UI test must set first, then taps one
 * choice, saves, and checks the folder and the probed width, height and sound. The corner where
 * the clip's top-left red marker lands tells which way the picture turned. The service tests pass
 * rotation and music extras and assert the notice the service ends with.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.services.ServiceVideoRotate;
import com.bellatra.magicvfly.services.ServiceVideoFlip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RotateFlipTest {

    /**
     * The source used by export; it is set in each test before export reads it.
     */
    File clip;

    /** Opens the editor on the clip, taps the choice, saves, and checks the output's folder and size. */
    File export(Class<? extends Activity> editor, int tool, int choice, String folder, int width, int height) throws Exception {
        Activity activity = EditorRun.open(editor, tool, clip);
        EditorRun.tap(activity, choice);
        File out = EditorRun.save(activity);
        assertEquals(folder, out.getParentFile().getName());
        long[] info = TestMedia.probe(out);
        // Width, height and index 3 are compared as one array, so a failure shows all three; 2 at
        // index 3 marks the sound kept.
        assertArrayEquals(new long[]{width, height, 2}, new long[]{info[1], info[2], info[3]});
        return out;
    }

    @Test
    public void rotateAndFlipTurnThePictureTheChosenWay() throws Exception {
        clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        // The marker starts top-left: 90° moves it top-right and swaps the size to 120×160, 180°
        // moves it bottom-right, and 270° moves it bottom-left.
        assertEquals("top-right", Output.marker(export(ActivityTrimmerRotate.class, R.id.btnRotate, R.id.rbRotate90, "MyRotateVideo", 120, 160)));
        assertEquals("bottom-right", Output.marker(export(ActivityTrimmerRotate.class, R.id.btnRotate, R.id.rbRotate180, "MyRotateVideo", 160, 120)));
        assertEquals("bottom-left", Output.marker(export(ActivityTrimmerRotate.class, R.id.btnRotate, R.id.rbRotate270, "MyRotateVideo", 120, 160)));
        // A left-right flip moves the top-left marker top-right, and a top-bottom flip moves it
        // bottom-left; the size stays 160×120.
        assertEquals("top-right", Output.marker(export(ActivityTrimmerFlip.class, R.id.btnFlip, R.id.rbFlipLeftRight, "MyFlipVideo", 160, 120)));
        assertEquals("bottom-left", Output.marker(export(ActivityTrimmerFlip.class, R.id.btnFlip, R.id.rbFlipTopBottom, "MyFlipVideo", 160, 120)));
    }

    /** Runs the rotate service on a source, with music from a start if given; returns its end notice. */
    String rotate(File source, File music, int musicPosition) throws Exception {
        // The service gets 1000 ms of the source turned by 90; a null audioUri means no music, and
        // musicPosition is where the music starts.
        EditorRun.runWithin(EditorRun.service(ServiceVideoRotate.class, source, 1000).putExtra("rotation", 90)
                .putExtra("audioUri", music == null ? null : music.getAbsolutePath()).putExtra("musicPosition", musicPosition), 60);
        return EditorRun.notice();
    }

    @Test
    public void rotateOfASourceWithoutPictureEndsAndFails() throws Exception {
        // A 1 s tone has no picture, so rotating it must end, and end with the failure notice.
        assertEquals("Export Failed", rotate(TestMedia.tone("tone.m4a", 1), null, 0));
    }

    @Test
    public void rotateEndsWhenTheMusicStartsPastTheTrackEnd() throws Exception {
        // The music starts at 3000, past the end of the 1 s tone, yet the export must still finish
        // and succeed.
        assertEquals("Export Successful", rotate(TestMedia.clip("clip.mp4", 160, 120, 1, false), TestMedia.tone("tone.m4a", 1), 3000));
    }

    @Test
    public void rotateIntoAnUnwritableFolderFails() throws Exception {
        EditorRun.blockFolder("MyRotateVideo");
        assertEquals("Export Failed", rotate(TestMedia.clip("clip.mp4", 160, 120, 1, false), null, 0));
    }

    @Test
    public void flipWithMusicFromPastItsEndStillEnds() throws Exception {
        clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        Activity flip = EditorRun.open(ActivityTrimmerFlip.class, R.id.btnFlip, clip);
        EditorRun.music(flip, TestMedia.tone("music.m4a", 1), 5000);
        EditorRun.tap(flip, R.id.btSave);
        // No notice is asserted here: the test only needs the started service to finish within
        // runWithin's limit.
        EditorRun.runWithin(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 60);
    }

    @Test
    public void flipOfAFileWithoutPictureOrIntoAnUnwritableFolderEndsAsFailed() throws Exception {
        EditorRun.blockFolder("MyFlipVideo");
        // The folder is blocked for the clip, and the tone has no picture; each case must report
        // failure.
        assertEquals("Export Failed", flip(TestMedia.clip("clip.mp4", 160, 120, 1.6, true)));
        assertEquals("Export Failed", flip(TestMedia.tone("sound.m4a", 2)));
    }

    /** Runs the flip service on the file's first 1.6 s and returns the notice it ends with. */
    static String flip(File file) throws Exception {
        EditorRun.runWithin(EditorRun.service(ServiceVideoFlip.class, file, 1600), 60);
        return EditorRun.notice();
    }
}
