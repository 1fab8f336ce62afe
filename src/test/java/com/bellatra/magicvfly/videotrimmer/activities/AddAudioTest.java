package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAudioTest {

    /** Picks the music from 0.5 s, saves, and checks the folder and the picture's length. */
    File export(ActivityTrimmerAddAudio editor, File music, boolean ownSound) throws Exception {
        EditorRun.music(editor, music, 500);
        if (ownSound) {
            EditorRun.tap(editor, R.id.chkOriginalSound);
        }
        File out = EditorRun.save(editor);
        assertEquals("AudioVideoMix", out.getParentFile().getName());
        assertEquals(2, TestMedia.probe(out)[3]);
        return out;
    }

    @Test
    public void addAudioNeedsMusicAndPutsItOnTheVideoWithOrWithoutItsOwnSound() throws Exception {
        File music = TestMedia.tone("music.m4a", 3);
        File silent = TestMedia.clip("silent.mp4", 160, 120, 2, false);
        ActivityTrimmerAddAudio editor = EditorRun.open(ActivityTrimmerAddAudio.class, R.id.btnAddAudio, silent);
        EditorRun.tap(editor, R.id.btSave);
        assertEquals("Pl. select a music track!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The silent clip's sound can only be the music, cut to the picture.
        assertEquals(2000, Output.audioMs(export(editor, music, false)), 100);
        // The service writes the kept own sound first, then the music, into the one audio stream.
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        editor = EditorRun.open(ActivityTrimmerAddAudio.class, R.id.btnAddAudio, clip);
        assertEquals(4000, Output.audioMs(export(editor, music, true)), 150);
    }
}
