package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SlowFastTest {

    /** Exports the clip at speed ×2 and checks the output's folder and that its sound lasts as long as its picture. */
    long export(File clip, int tool, String folder) throws Exception {
        ActivityTrimmerSlowFast editor = EditorRun.open(ActivityTrimmerSlowFast.class, tool, clip);
        EditorRun.tap(editor, R.id.rbSpeed2);
        File out = EditorRun.save(editor);
        assertEquals(folder, out.getParentFile().getName());
        long ms = TestMedia.probe(out)[0];
        assertEquals(ms, Output.audioMs(out), 100);
        return ms;
    }

    @Test
    public void slowTwiceAsLongWithItsSoundFastHalf() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 1.6, true);
        assertEquals(3200, export(clip, R.id.btnSlowMotion, "SlowMotion"), 150);
        assertEquals(800, export(clip, R.id.btnFastMotion, "FastMotion"), 100);
    }
}
