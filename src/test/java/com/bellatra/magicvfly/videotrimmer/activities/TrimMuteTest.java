/*
 * Checks the trim and mute editors, which share ActivityTrimmerTrimMute and its service. export
 * keeps a 1 s range and checks the output's folder, its length and its first kept frame; the test
 * then checks that trim keeps the sound and mute drops it. The failure tests run the service
 * directly with the clip's own sound kept.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;

import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.services.ServiceVideoTrimMute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TrimMuteTest {

    /** Opens the editor from the home screen's tool, keeps 0.8 s to 1.8 s and checks the picture kept. */
    File export(File clip, int tool, String folder) throws Exception {
        ActivityTrimmerTrimMute editor = EditorRun.open(ActivityTrimmerTrimMute.class, tool, clip);
        // On the 2 s clip, 0.4 to 0.9 keeps 0.8 s to 1.8 s, the 1000 ms checked below.
        EditorRun.range(editor, 0.4, 0.9);
        File out = EditorRun.save(editor);
        assertEquals(folder, out.getParentFile().getName());
        assertEquals(1000, TestMedia.probe(out)[0], 100);
        // The first frame kept is the clip's frame 20 (0.8 s), whose grey level is 10 + 4 * 20.
        assertEquals(90, Output.colours(out, 0.75, 0.75).get(0)[0], 8);
        return out;
    }

    @Test
    public void trimKeepsTheRangeWithItsSoundMuteWithout() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        assertEquals(1000, Output.audioMs(export(clip, R.id.btnTrim, "MyTrimVideo")), 100);
        // Probe index 3 is 0 for the muted output, where outputs that keep sound give 2.
        assertEquals(0, TestMedia.probe(export(clip, R.id.btnMute, "MyMuteVideo"))[3]);
    }

    /** Runs the trim service (own sound kept) on a source; returns its end notice. */
    String trim(File source) throws Exception {
        // isOrignalSound true keeps the source's own sound on the 1000 ms exported.
        EditorRun.runWithin(EditorRun.service(ServiceVideoTrimMute.class, source, 1000).putExtra("isOrignalSound", true), 60);
        return EditorRun.notice();
    }

    @Test
    public void trimOfASourceWithoutPictureEndsAndFails() throws Exception {
        assertEquals("Export Failed", trim(TestMedia.tone("tone.m4a", 1)));
    }

    @Test
    public void trimIntoAnUnwritableFolderFails() throws Exception {
        EditorRun.blockFolder("MyTrimVideo");
        assertEquals("Export Failed", trim(TestMedia.clip("clip.mp4", 160, 120, 1, true)));
    }
}
