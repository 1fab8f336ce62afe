/*
 * Checks the reverse editor. export sets a range, saves, and checks the output's folder, its
 * length, and that its sound is as long as its picture. Frame colours confirm that the range plays
 * backwards, and a second export repeats the checks with a music track. The failure test skips the
 * UI and runs ServiceVideoReverse directly.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.services.ServiceVideoReverse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReverseTest {

    /** Exports 0.8 s to the end (2 s) of the clip backwards; checks its folder, length and sound's length. */
    File export(ActivityTrimmerReverse editor) throws Exception {
        // Of the 2 s clip this keeps 0.8 s to 2 s, which is 1200 ms, allowed 120 either way.
        EditorRun.range(editor, 0.4, 1.0);
        File out = EditorRun.save(editor);
        assertEquals("MyReverseVideo", out.getParentFile().getName());
        long ms = TestMedia.probe(out)[0];
        assertEquals(1200, ms, 120);
        // The sound must match the picture's own probed length within 100 ms, whether it comes
        // from the clip or from music.
        assertEquals(ms, Output.audioMs(out), 100);
        return out;
    }

    @Test
    public void reverseShowsTheRangeBackwardsWithItsOwnSoundOrTheMusic() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        File out = export(EditorRun.open(ActivityTrimmerReverse.class, R.id.btnReverse, clip));
        // The clip's frames brighten by 4 a frame: the output holds its frames 49 down to 20, darkening.
        List<int[]> colours = Output.colours(out, 0.75, 0.75);
        // The clip's 50 frames fill 2 s, 25 a second, so the 1.2 s kept holds 30 frames.
        assertEquals(30, colours.size());
        // The first frame minus the last should be 4 × 29 = 116 in blue, give or take 8.
        assertEquals(4 * 29, colours.get(0)[0] - colours.get(29)[0], 8);
        for (int i = 1; i < colours.size(); i++) {
            assertTrue(colours.get(i)[0] < colours.get(i - 1)[0]);
        }
        // A music track replaces the clip's sound: the sound is not twice as long as the picture.
        ActivityTrimmerReverse editor = EditorRun.open(ActivityTrimmerReverse.class, R.id.btnReverse, clip);
        // The 3 s tone started at 500 ms leaves 2.5 s, more than the 1.2 s picture, so export's
        // length check shows that the music is cut to the picture.
        EditorRun.music(editor, TestMedia.tone("music.m4a", 3), 500);
        export(editor);
    }

    @Test
    public void reverseIntoAnUnwritableFolderOrOfAFileWithoutPictureEndsAsFailed() throws Exception {
        EditorRun.blockFolder("MyReverseVideo");
        // The folder is blocked for the clip, and the tone has no picture, so each run should end
        // with the failure notice.
        assertEquals("Export Failed", reverse(TestMedia.clip("clip.mp4", 160, 120, 2, true)));
        assertEquals("Export Failed", reverse(TestMedia.tone("sound.m4a", 2)));
    }

    /** Runs the reverse service on the file's first 2 s and returns the notice it ends with. */
    static String reverse(File file) throws Exception {
        EditorRun.runWithin(EditorRun.service(ServiceVideoReverse.class, file, 2000), 60);
        return EditorRun.notice();
    }
}
