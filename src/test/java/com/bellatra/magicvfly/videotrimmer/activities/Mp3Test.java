/*
 * Drives the mp3 editor under Robolectric from opening a clip to saving, then reads the saved file
 * back with JavaCV. Each test builds its media with TestMedia and opens the editor through
 * EditorRun with the home screen's tool button. It then acts through the UI and the shadows: taps,
 * gallery results delivered through ShadowActivity, and an idled main looper so that posted work
 * runs. Outcomes are read from the latest alert dialog, dialog or toast, from EditorRun.notice,
 * from the next started service, and from probing the output file.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Mp3Test {
    @Test
    public void silentVideoGetsTheDialogAndAGalleryPickGivesTheRangesAudio() throws Exception {
        // A 2 s, 160×120 clip made without sound, because its last argument is false, so saving
        // has no audio to extract.
        File silent = TestMedia.clip("silent.mp4", 160, 120, 2, false);
        ActivityTrimmerMp3 editor = EditorRun.open(ActivityTrimmerMp3.class, R.id.btnGetMp3, silent);
        EditorRun.tap(editor, R.id.btSave);
        assertEquals("This video have no audio.Select another Video.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Finding no started service shows that the save stopped at the dialog and never began an
        // export.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Another video, picked with the editor's own Gallery button (left of its title), is loaded in its place.
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        ((ViewGroup) editor.findViewById(R.id.editorTitle).getParent()).getChildAt(0).performClick();
        // The Gallery tap must start ActivityVideoGallery for a result; the next line checks the
        // component it named.
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
        // The result Intent delivered is empty, so the chosen path can reach the editor only
        // through this static field, and it has to be set before receiveResult.
        ActivityVideoGallery.videoUri = clip.getAbsolutePath();
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        EditorRun.loaded(editor, clip);
        // These are shares of the 2 s clip: 0.4 to 0.9 keeps 0.8 s to 1.8 s, the 1000 ms (give or
        // take 100) checked below.
        EditorRun.range(editor, 0.4, 0.9);
        File out = EditorRun.save(editor);
        assertEquals("MyAudio", out.getParentFile().getName());
        long[] info = TestMedia.probe(out);
        // Probe index 1 is the width, which is 0 because the output holds no picture; index 3 must
        // be 2, as in the other editors' outputs that keep sound.
        assertEquals(0, info[1]);
        assertEquals(2, info[3]);
        assertEquals(1000, Output.audioMs(out), 100);
        // A real mp3: the mp3 container holding mp3 sound.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out);
        grabber.start();
        assertEquals("mp3", grabber.getFormat());
        assertEquals(avcodec.AV_CODEC_ID_MP3, grabber.getAudioCodec());
        grabber.release();
    }

    @Test
    public void anExportThatCannotWriteItsFileIsReportedAsFailed() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        ActivityTrimmerMp3 editor = EditorRun.open(ActivityTrimmerMp3.class, R.id.btnGetMp3, clip);
        // The output folder is blocked before saving, so writing the file fails and the export
        // ends with the failure notice.
        EditorRun.blockFolder("MyAudio");
        EditorRun.save(editor);
        assertEquals("Export Failed", EditorRun.notice());
    }

    /** Picks the file with the editor's own Gallery button. */
    private static void pick(ActivityTrimmerMp3 editor, File file) {
        ((ViewGroup) editor.findViewById(R.id.editorTitle).getParent()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        ActivityVideoGallery.videoUri = file.getAbsolutePath();
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        // Idling the main looper runs the work that the result posted, so the dialog and the toast
        // are settled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aClipThatCannotBeOpenedOrPlayedClosesTheProgressDialog() throws Exception {
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        ActivityTrimmerMp3 editor = EditorRun.open(ActivityTrimmerMp3.class, R.id.btnGetMp3, clip);
        // Three arbitrary bytes under an .mp4 name make a file that cannot be opened as media.
        File junk = new File(clip.getParentFile(), "junk.mp4");
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        pick(editor, junk);
        // The progress dialog must be closed as well as the toast shown, so that a failed open
        // does not leave the dialog on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Selected video not supported.", ShadowToast.getTextOfLatestToast());

        // The probe opens the clip, but the preview fails to load it.
        pick(editor, clip);
        VideoView preview = (VideoView) editor.findViewById(R.id.addcutsvideoview);
        // The shadowed VideoView plays nothing, so the load failure is raised by calling its
        // registered error listener directly with a fresh MediaPlayer and MEDIA_ERROR_UNKNOWN.
        shadowOf(preview).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
