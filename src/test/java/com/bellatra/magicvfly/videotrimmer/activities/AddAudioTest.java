/*
 * Robolectric tests of the add-audio editor and ServiceVideoAddAudio. EditorRun drives the editor
 * from the home screen, picks a music track, saves and runs the started service, and the output's
 * sound length and content are then measured. level measures how strongly one frequency sounds in
 * a file by correlating its first channel with a cosine and a sine of that frequency. This lets
 * the clip's own tone be told apart from the music.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.services.ServiceVideoAddAudio;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ShortBuffer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAudioTest {

    /** Picks the music from 0.5 s, saves, and checks the folder and the picture's length. */
    File export(ActivityTrimmerAddAudio editor, File music, boolean ownSound) throws Exception {
        // The music is used starting 500 ms into the track.
        EditorRun.music(editor, music, 500);
        if (ownSound) {
            // Ticking this keeps the clip's own sound in the mix with the music.
            EditorRun.tap(editor, R.id.chkOriginalSound);
        }
        File out = EditorRun.save(editor);
        assertEquals("AudioVideoMix", out.getParentFile().getName());
        assertEquals(2, TestMedia.probe(out)[3]);
        return out;
    }

    @Test
    public void addAudioNeedsMusicAndPutsItOnTheVideoWithOrWithoutItsOwnSound() throws Exception {
        File music = TestMedia.tone("music.m4a", 3, 1000);
        File silent = TestMedia.clip("silent.mp4", 160, 120, 2, false);
        ActivityTrimmerAddAudio editor = EditorRun.open(ActivityTrimmerAddAudio.class, R.id.btnAddAudio, silent);
        EditorRun.tap(editor, R.id.btSave);
        assertEquals("Pl. select a music track!", ShadowToast.getTextOfLatestToast());
        // No service starts while no music is picked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The silent clip's sound can only be the music, cut to the picture.
        assertEquals(2000, Output.audioMs(export(editor, music, false)), 100);
        // The kept own sound (440 Hz) and the music (1000 Hz) are mixed over the picture's length.
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        editor = EditorRun.open(ActivityTrimmerAddAudio.class, R.id.btnAddAudio, clip);
        File out = export(editor, music, true);
        assertEquals(2000, Output.audioMs(out), 150);
        // Both tones measuring above 2000 amplitude means both sounds are in the output.
        assertTrue(level(out, 440) > 2000);
        assertTrue(level(out, 1000) > 2000);
    }

    @Test
    public void musicFromPastItsEndStillEnds() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        ActivityTrimmerAddAudio editor = EditorRun.open(ActivityTrimmerAddAudio.class, R.id.btnAddAudio, clip);
        // A 5000 ms start lies past the end of the 1 s track. The test only needs the service to
        // end within 60 s without throwing.
        EditorRun.music(editor, TestMedia.tone("music.m4a", 1), 5000);
        EditorRun.tap(editor, R.id.btSave);
        EditorRun.runWithin(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 60);
    }

    @Test
    public void addAudioIntoAnUnwritableFolderOrToAFileWithoutPictureEndsAsFailed() throws Exception {
        File music = TestMedia.tone("music.m4a", 3, 1000);
        EditorRun.blockFolder("AudioVideoMix");
        assertEquals("Export Failed", addAudio(TestMedia.clip("clip.mp4", 160, 120, 2, true), music));
        // The second source is a sound-only file, so there is no picture to put the music on.
        assertEquals("Export Failed", addAudio(TestMedia.tone("sound.m4a", 2), music));
    }

    /** Runs the service with the music on the file's first 2 s and returns the notice it ends with. */
    static String addAudio(File file, File music) throws Exception {
        // The intent covers 0 to 2000 ms, with audioUri naming the music file.
        EditorRun.runWithin(EditorRun.service(ServiceVideoAddAudio.class, file, 2000).putExtra("audioUri", music.getAbsolutePath()), 60);
        return EditorRun.notice();
    }

    /** The amplitude of a tone of the given frequency in the first channel of the file's sound. */
    static double level(File file, double hz) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        // re and im sum each sample times the cosine and sine of the tone's phase at that sample,
        // which is a single Fourier term at hz.
        double re = 0, im = 0;
        long n = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            // Only 16-bit samples are read; any other sample format fails this cast.
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            // Samples are interleaved, so stepping by the channel count reads channel 0 only. n
            // keeps counting across frames, so the phase carries on unbroken between buffers.
            for (int i = samples.position(); i < samples.limit(); i += frame.audioChannels, n++) {
                double angle = 2 * Math.PI * hz * n / grabber.getSampleRate();
                re += samples.get(i) * Math.cos(angle);
                im += samples.get(i) * Math.sin(angle);
            }
        }
        grabber.stop();
        grabber.release();
        // For a pure sine of amplitude A at hz, the magnitude of re and im together is about
        // A·n/2, so this returns about A; a tone of amplitude 8000 gives about 8000. With no
        // samples, n is 0 and the result is NaN, which fails any greater-than check.
        return 2 * Math.hypot(re, im) / n;
    }
}
