/*
 * Checks the slow-motion and fast-motion editors and their shared ServiceVideoSlowFast. export
 * taps the ×2 choice, saves, and returns the probed length after checking the folder and that the
 * sound keeps pace with the picture. The service tests run ServiceVideoSlowFast directly with
 * speedValue and music extras, and one of them runs it under a German locale.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.services.ServiceVideoSlowFast;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SlowFastTest {

    /** Exports the clip at speed ×2 and checks the output's folder and that its sound lasts as long as its picture. */
    long export(File clip, int tool, String folder) throws Exception {
        ActivityTrimmerSlowFast editor = EditorRun.open(ActivityTrimmerSlowFast.class, tool, clip);
        // Both tools use the same ×2 choice: slow motion doubles the 1.6 s clip to 3200 ms and
        // fast motion halves it to 800 ms.
        EditorRun.tap(editor, R.id.rbSpeed2);
        File out = EditorRun.save(editor);
        assertEquals(folder, out.getParentFile().getName());
        long ms = TestMedia.probe(out)[0];
        // The sound must be stretched or squeezed along with the picture, to within 100 ms of its
        // length.
        assertEquals(ms, Output.audioMs(out), 100);
        return ms;
    }

    @Test
    public void slowTwiceAsLongWithItsSoundFastHalf() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        assertEquals(3200, export(clip, R.id.btnSlowMotion, "SlowMotion"), 150);
        assertEquals(800, export(clip, R.id.btnFastMotion, "FastMotion"), 100);
    }

    /** Runs the slow/fast service on a source at a speed, with music from a start if given; returns its end notice. */
    String speed(File source, double speed, File music, int musicPosition) throws Exception {
        EditorRun.runWithin(EditorRun.service(ServiceVideoSlowFast.class, source, 1600).putExtra("speedValue", speed)
                .putExtra("audioUri", music == null ? null : music.getAbsolutePath()).putExtra("musicPosition", musicPosition), 60);
        return EditorRun.notice();
    }

    @Test
    public void slowFastOfASourceWithoutPictureEndsAndFails() throws Exception {
        assertEquals("Export Failed", speed(TestMedia.tone("tone.m4a", 1), 2, null, 0));
    }

    @Test
    public void slowFastEndsWhenTheMusicStartsPastTheTrackEnd() throws Exception {
        assertEquals("Export Successful", speed(TestMedia.clip("clip.mp4", 160, 120, 1.6, false), 2, TestMedia.tone("tone.m4a", 1), 3000));
    }

    @Test
    public void slowFastIntoAnUnwritableFolderFails() throws Exception {
        // Blocking this folder makes the ×2 run below fail, because that run writes its output
        // into it.
        EditorRun.blockFolder("SlowFastMotion/FastMotion");
        assertEquals("Export Failed", speed(TestMedia.clip("clip.mp4", 160, 120, 1.6, false), 2, null, 0));
    }

    @Test
    public void fractionalSpeedHoldsWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes 1.5 as "1,5"; the run must still give 1.6 s / 1.5 ≈ 1067 ms.
        Locale.setDefault(Locale.GERMANY);
        try {
            speed(TestMedia.clip("clip.mp4", 160, 120, 1.6, false), 1.5, null, 0);
        } finally {
            // Restoring the locale in finally keeps it from leaking into later tests even if the
            // run throws.
            Locale.setDefault(locale);
        }
        // The output is found through the path in AppFlags.strname, since the service is run
        // directly and no editor returns its file.
        assertEquals(1067, TestMedia.probe(new File(AppFlags.strname))[0], 100);
    }
}
