/*
 * Tests the merge tool from the list screen to the merged file. openList and addClip collect clips
 * through the gallery, and segment trims each one in ActivityTrimmerMerge and saves it back to the
 * list. done presses finish, answers the sound dialog and returns the service intent the list
 * started. finish runs ServiceVideoMerge on that intent and returns the single file in
 * MyMergeVideo, which the tests probe for length, size, sound and pixels. The segments live in the
 * static AppFlags.VIDEO_DETAILS_LIST, which some tests also grow directly.
 */
package com.bellatra.magicvfly.mergevideo;

import static com.bellatra.magicvfly.MergeSteps.idle;
import static com.bellatra.magicvfly.MergeSteps.loudness;
import static com.bellatra.magicvfly.MergeSteps.openEditor;
import static com.bellatra.magicvfly.MergeSteps.pick;
import static com.bellatra.magicvfly.MergeSteps.pixel;
import static com.bellatra.magicvfly.MergeSteps.range;
import static com.bellatra.magicvfly.MergeSteps.row;
import static com.bellatra.magicvfly.MergeSteps.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.MergeSteps;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.videotrimmer.activities.EditorRun;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergeVideoTest {

    /** The home screen's merge tool with the first clip picked: the list screen, which has opened the editor. */
    private ActivitySelectedVideoListMerge openList(File first) {
        MainActivity home = MergeSteps.homeTool(R.id.btnMergeVideo);
        IntentForResult list = pick(home, first);
        return Robolectric.buildActivity(ActivitySelectedVideoListMerge.class, list.intent).setup().get();
    }

    /** Sets a segment in the editor the list opened (fromMs < 0 keeps the whole clip), then Save. */
    private ActivityTrimmerMerge segment(Activity list, Intent intent, int fromMs, int toMs, int... choices)
            throws Exception {
        ActivityTrimmerMerge editor = openEditor(ActivityTrimmerMerge.class, intent);
        // A negative fromMs leaves the range bar alone, so the whole clip is kept.
        if (fromMs >= 0) {
            range(editor, fromMs, toMs);
        }
        // Each choice is a view id clicked in the given order before Save, such as a colour or
        // crop radio button.
        for (int choice : choices) {
            editor.findViewById(choice).performClick();
        }
        save(editor, list, intent);
        return editor;
    }

    private Intent firstEditor(Activity list) {
        // The list opens the editor for its first clip by itself; this reads that intent.
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private Intent addClip(Activity list, File clip) {
        // Add more opens the gallery for a result, and pick answers it and returns the editor
        // intent the list starts next.
        list.findViewById(R.id.btnAddMore).performClick();
        return pick(list, clip).intent;
    }

    /** The list with the clip's whole length as its first and second segment. */
    private ActivitySelectedVideoListMerge twice(File clip) throws Exception {
        ActivitySelectedVideoListMerge list = openList(clip);
        segment(list, firstEditor(list), -1, 0);
        // The same entry object is added a second time, so the list holds two segments without a
        // second trip through the editor.
        AppFlags.VIDEO_DETAILS_LIST.add(AppFlags.VIDEO_DETAILS_LIST.get(0));
        return list;
    }

    /** Done, the sound choice, OK; runs the service the list started and gives its output. */
    private File finish(Activity list, String music) throws Exception {
        Intent intent = done(list, music);
        // onHandleIntent is called directly, so the whole merge runs on the test thread before the
        // output folder is read.
        Robolectric.buildService(ServiceVideoMerge.class, intent).create().get().onHandleIntent(intent);
        File[] out = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyMergeVideo").listFiles();
        assertEquals(1, out.length);
        return out[0];
    }

    /** Done, the sound choice, OK; gives the service the list started. */
    private Intent done(Activity list, String music) {
        list.findViewById(R.id.btnfinish).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (music != null) {
            // Choosing custom sound starts a picker for a result, which is answered with a "path"
            // and a "minTime" of 0.
            dialog.findViewById(R.id.radio_custom).performClick();
            Intent picked = new Intent().putExtra("path", music).putExtra("minTime", 0);
            shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, picked);
        }
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK must both finish the list and start the merge service.
        assertTrue(list.isFinishing());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceVideoMerge.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void mergesThreeClipsInTheirRangesWithOwnSoundAndSilence() throws Exception {
        File silent = TestMedia.clip("a.mp4", 160, 120, 2, false);
        File sound = TestMedia.clip("b.mp4", 160, 120, 2, true);
        ActivitySelectedVideoListMerge list = openList(silent);
        // Three segments of 800–2000 ms are 1.2 s each, so 3.6 s in all, checked within 400 ms.
        segment(list, firstEditor(list), 800, 2000, R.id.rbColorRed);
        segment(list, addClip(list, sound), 800, 2000, R.id.rbSquareCrop);
        segment(list, addClip(list, silent), 800, 2000, R.id.rbSquareStretch);
        assertEquals(3, ((ListView) list.findViewById(R.id.PhoneAudioList)).getAdapter().getCount());

        File out = finish(list, null);
        long[] info = TestMedia.probe(out);
        assertEquals(3600, info[0], 400);
        assertEquals(540, info[1]);
        assertEquals(540, info[2]);
        // The second clip's own sound between two silences.
        assertTrue(loudness(out, 0.2, 1.0) < 100);
        assertTrue(loudness(out, 1.4, 2.2) > 1000);
        assertTrue(loudness(out, 2.8, 3.4) < 100);
        // Fitted on red; cropped, the red corner square keeps to the left sixth; stretched, it
        // spans a quarter of the width.
        int[] band = pixel(out, 0.5, 270, 20);
        assertTrue(band[0] > 200 && band[1] < 60 && band[2] < 60);
        // Stretched, the 30 px-high marker becomes 135 px, so (110, 100) is inside it. Cropped, it
        // ends at 90 px, so the same point shows grey.
        int[] cropped = pixel(out, 1.8, 110, 100);
        assertTrue(Math.abs(cropped[0] - cropped[1]) < 40);
        int[] stretched = pixel(out, 3.0, 110, 100);
        assertTrue(stretched[0] > 200 && stretched[1] < 60);
    }

    @Test
    public void editsAndDeletesSegmentsThenMergesOnTheChosenMusic() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        File b = TestMedia.clip("b.mp4", 160, 120, 2, false);
        File c = TestMedia.clip("c.mp4", 160, 120, 2, true);
        File music = TestMedia.tone("m.m4a", 6);
        ActivitySelectedVideoListMerge list = openList(a);
        segment(list, firstEditor(list), -1, 0, R.id.rbSquareStretch);
        segment(list, addClip(list, b), -1, 0);
        segment(list, addClip(list, c), -1, 0);

        // Row 2 is the third clip, and deleting it needs the confirmation dialog's positive
        // button.
        row(list, 2).findViewById(R.id.imgDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, AppFlags.VIDEO_DETAILS_LIST.size());
        assertEquals(b.getAbsolutePath(), AppFlags.VIDEO_DETAILS_LIST.get(1).getVideoPath());

        row(list, 0).findViewById(R.id.imgEdit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("editMode", false));
        // The edit reopens the editor on row 0 with no choices clicked, so the stretch option
        // still being checked shows the editor restored it.
        ActivityTrimmerMerge editor = segment(list, edit, 1000, 2000);
        assertTrue(((RadioButton) editor.findViewById(R.id.rbSquareStretch)).isChecked());
        assertEquals(2, AppFlags.VIDEO_DETAILS_LIST.size());
        assertEquals(1000, AppFlags.VIDEO_DETAILS_LIST.get(0).getStartTime(), 30);
        assertEquals(2, AppFlags.VIDEO_DETAILS_LIST.get(0).getOutputType());
        // The row shows start, end and length as minutes and seconds.
        assertEquals("00:01 - 00:02 | 00:01", ((TextView) row(list, 0).findViewById(R.id.videoDur)).getText().toString());

        File out = finish(list, music.getAbsolutePath());
        long[] info = TestMedia.probe(out);
        // The segments are 1 s plus 2 s, so 3 s within 300 ms.
        assertEquals(3000, info[0], 300);
        assertEquals(540, info[1]);
        // The second segment comes from a silent clip, so sound there shows the chosen music is
        // playing.
        assertTrue(loudness(out, 0.2, 2.8) > 1000);
        assertTrue(loudness(out, 1.4, 2.8) > 1000);
    }

    @Test
    public void sendsTheOriginalSoundWhenTheDialogShowsIt() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        String music = TestMedia.tone("m.m4a", 2).getAbsolutePath();
        // A track picked, then the dialog closed and opened again; or the picker left with none.
        for (String track : new String[] {music, null}) {
            ActivitySelectedVideoListMerge list = twice(a);
            list.findViewById(R.id.btnfinish).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.radio_custom).performClick();
            shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra("path", track).putExtra("minTime", 0));
            if (track != null) {
                dialog.cancel();
                list.findViewById(R.id.btnfinish).performClick();
                dialog = ShadowDialog.getLatestDialog();
            }
            assertTrue(((RadioButton) dialog.findViewById(R.id.radio_original)).isChecked());
            dialog.findViewById(R.id.btn_ok).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The service intent must carry no audioUri and must have isOrignalSound set to true.
            assertNull(intent.getStringExtra("audioUri"));
            assertTrue(intent.getBooleanExtra("isOrignalSound", false));
        }
    }

    @Test
    public void aMergeCancelledWhileEncodingEndsWithSilenceFilledOrMusic() throws Exception {
        File silent = TestMedia.clip("s.mp4", 160, 120, 2, false);
        String music = TestMedia.tone("m.m4a", 6).getAbsolutePath();
        for (String track : new String[] {null, music}) {
            Intent intent = done(twice(silent), track);
            // Resetting processingFrame lets the watcher thread wait until the service reports a
            // frame. It then sets the flag that cancels the conversion.
            ServiceVideoMerge.processingFrame = 0;
            // The user cancels once the first frames are encoded.
            Thread cancel = new Thread(() -> {
                try {
                    while (ServiceVideoMerge.processingFrame == 0) {
                        Thread.sleep(5);
                    }
                    AppFlags.isVideoDeleteConversionProgress = true;
                } catch (InterruptedException e) {
                }
            });
            // As a daemon, the watcher cannot keep the JVM alive if no frame is ever reported.
            cancel.setDaemon(true);
            cancel.start();
            EditorRun.runWithin(intent, 60);
            // After the cancel, nothing may remain in the output folder, whether the sound was
            // filled with silence or with music.
            assertEquals(0, new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyMergeVideo").list().length);
        }
    }

    @Test
    public void aRecorderThatCannotStartEndsAsFailed() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        Intent intent = done(twice(a), null);
        // The MyMergeVideo folder is blocked before the run, and the service's notice must then
        // read "Export Failed".
        EditorRun.blockFolder("MyMergeVideo");
        EditorRun.runWithin(intent, 60);
        assertEquals("Export Failed", EditorRun.notice());
    }

    @Test
    public void asksForTwoClipsAndRefusesASixth() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        ActivitySelectedVideoListMerge list = openList(a);
        segment(list, firstEditor(list), -1, 0);
        // With one segment, finish shows a toast and starts no service.
        list.findViewById(R.id.btnfinish).performClick();
        assertEquals("Select at least 2 Videos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Copies of entry 0 fill the list to five, so the next Add more must be refused with a
        // toast and must open no gallery.
        while (AppFlags.VIDEO_DETAILS_LIST.size() < 5) {
            AppFlags.VIDEO_DETAILS_LIST.add(AppFlags.VIDEO_DETAILS_LIST.get(0));
        }
        list.findViewById(R.id.btnAddMore).performClick();
        assertEquals("Maximum 5 videos added", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }
}
