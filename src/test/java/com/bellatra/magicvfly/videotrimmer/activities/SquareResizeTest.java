/*
 * Checks the square and resize editors and their services. export opens the editor on the clip
 * field, taps every choice given, saves, and checks the output's folder and probed size. The
 * square test then samples colours at chosen shares of the 540×540 frame to tell fit, crop and
 * stretch apart by where the clip's top-left red marker and the band colour fall. The service
 * tests run ServiceVideoSquare and ServiceVideoResize directly and read their end notice.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.services.ServiceVideoSquare;
import com.bellatra.magicvfly.services.ServiceVideoResize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SquareResizeTest {

    File clip;

    /** Opens the editor, taps the choices, saves and checks the output's folder and size. */
    File export(Class<? extends Activity> editor, int tool, String folder, int width, int height, int... choices) throws Exception {
        Activity activity = EditorRun.open(editor, tool, clip);
        for (int choice : choices) {
            EditorRun.tap(activity, choice);
        }
        File out = EditorRun.save(activity);
        assertEquals(folder, out.getParentFile().getName());
        long[] info = TestMedia.probe(out);
        assertArrayEquals(new long[]{width, height}, new long[]{info[1], info[2]});
        return out;
    }

    @Test
    public void squareFitsOnTheColourCropsOrStretchesTo540() throws Exception {
        clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        // Fitted: bands of the chosen colour above and below the picture, whose marker stays top-left.
        int[] red = {0, 0, 255};
        // This is near black: within assertColour's tolerance of 10 it matches the clip's
        // first-frame grey level of 10, where the marker is absent.
        int[] grey = {7, 7, 7};
        File fit = export(ActivityTrimmerSquare.class, R.id.btnSquareVideo, "MySquareVideo", 540, 540, R.id.rbSquareFit, R.id.rbColorBlue);
        // Fitted to 540 wide, the 160×120 picture is 405 high, which leaves 67.5 px bands above
        // and below. Point (0.5, 0.05) is 27 px down, inside the top band, and it must be blue.
        Output.assertColour(new int[]{255, 0, 0}, fit, 0.5, 0.05);
        // Point (0.1, 0.2) is 108 px down, 40.5 px into the picture, a tenth of its height, so it
        // lies on the marker.
        Output.assertColour(red, fit, 0.1, 0.2);
        Output.assertColour(grey, fit, 0.5, 0.5);
        // Cropped: the middle square, so the marker, a quarter of the source's width, is a sixth wide.
        File crop = export(ActivityTrimmerSquare.class, R.id.btnSquareVideo, "MySquareVideo", 540, 540, R.id.rbSquareCrop);
        Output.assertColour(red, crop, 0.1, 0.2);
        Output.assertColour(grey, crop, 0.2, 0.2);
        // Stretched: the whole frame, marker a quarter wide and high.
        File stretch = export(ActivityTrimmerSquare.class, R.id.btnSquareVideo, "MySquareVideo", 540, 540, R.id.rbSquareStretch);
        // Stretching keeps the whole frame, so a marker a quarter wide puts 0.2 inside it and 0.3
        // outside.
        Output.assertColour(red, stretch, 0.2, 0.2);
        Output.assertColour(grey, stretch, 0.3, 0.2);
    }

    @Test
    public void resizeScalesByTheChosenFactor() throws Exception {
        clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        // Doubling turns 160×120 into 320×240, and halving turns it into 80×60.
        export(ActivityTrimmerResize.class, R.id.btnResizeVideo, "MyResizeVideo", 320, 240, R.id.rbSize2);
        export(ActivityTrimmerResize.class, R.id.btnResizeVideo, "MyResizeVideo", 80, 60, R.id.rbSizeHalf);
    }

    /** Runs the square service (fit) on a source, with music from a start if given; returns its end notice. */
    String square(File source, File music, int musicPosition) throws Exception {
        // The service gets 1000 ms of the source, with colorBack as the band colour, here blue.
        EditorRun.runWithin(EditorRun.service(ServiceVideoSquare.class, source, 1000).putExtra("colorBack", "#0000FF")
                .putExtra("audioUri", music == null ? null : music.getAbsolutePath()).putExtra("musicPosition", musicPosition), 60);
        return EditorRun.notice();
    }

    @Test
    public void squareOfASourceWithoutPictureEnds() throws Exception {
        // No notice is asserted: the test only needs the run on a pictureless tone to finish.
        square(TestMedia.tone("tone.m4a", 1), null, 0);
    }

    @Test
    public void squareEndsWhenTheMusicStartsPastTheTrackEnd() throws Exception {
        // The music starts at 3000, past the end of the 1 s tone, yet the export must still
        // succeed.
        assertEquals("Export Successful", square(TestMedia.clip("clip.mp4", 160, 120, 1, false), TestMedia.tone("tone.m4a", 1), 3000));
    }

    @Test
    public void squareIntoAnUnwritableFolderFails() throws Exception {
        EditorRun.blockFolder("MySquareVideo");
        assertEquals("Export Failed", square(TestMedia.clip("clip.mp4", 160, 120, 1, false), null, 0));
    }

    @Test
    public void resizeWithMusicFromPastItsEndStillEnds() throws Exception {
        clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        Activity resize = EditorRun.open(ActivityTrimmerResize.class, R.id.btnResizeVideo, clip);
        EditorRun.music(resize, TestMedia.tone("music.m4a", 1), 5000);
        EditorRun.tap(resize, R.id.btSave);
        // Only finishing within runWithin's limit is required, even though the music starts at
        // 5000, past the end of the 1 s tone.
        EditorRun.runWithin(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 60);
    }

    @Test
    public void resizeIntoAnUnwritableFolderOrOfAFileWithoutPictureEndsAsFailed() throws Exception {
        EditorRun.blockFolder("MyResizeVideo");
        // The folder is blocked for the clip, and the tone has no picture; each case must report
        // failure.
        assertEquals("Export Failed", resize(TestMedia.clip("clip.mp4", 160, 120, 1.6, true)));
        assertEquals("Export Failed", resize(TestMedia.tone("sound.m4a", 2)));
    }

    /** Runs the resize service on the file's first 1.6 s and returns the notice it ends with. */
    static String resize(File file) throws Exception {
        EditorRun.runWithin(EditorRun.service(ServiceVideoResize.class, file, 1600), 60);
        return EditorRun.notice();
    }
}
