/*
 * Robolectric tests of the audio merge flow. A clip is picked from the home screen's merge-audio
 * tool, and each clip saved in ActivityTrimmerNew adds a segment to ActivitySelectedVideoList.
 * Finish then starts ServiceAudioProcessingMerge. The segments live in the static
 * AppFlags.VIDEO_DETAILS_LIST_AUDIO, shared by the list and the service, and progress is reported
 * through the static AppFlags.progressVal. The started service is run by hand, and its output is
 * read back from CE_VideoEditor/MyMergeAudios.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

import static com.bellatra.magicvfly.MergeSteps.openEditor;
import static com.bellatra.magicvfly.MergeSteps.pick;
import static com.bellatra.magicvfly.MergeSteps.range;
import static com.bellatra.magicvfly.MergeSteps.row;
import static com.bellatra.magicvfly.MergeSteps.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MergeAudioTest {

    @Test
    public void joinsTheSoundOfTwoClipsInTheirRanges() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        File silent = TestMedia.clip("s.mp4", 160, 120, 2, false);
        File b = TestMedia.clip("b.mp4", 160, 120, 2, true);
        // The list starts with one segment, clip a.
        ActivitySelectedVideoList list = listWith(a);

        // A clip without sound is refused.
        list.findViewById(R.id.btnAddMore).performClick();
        ActivityTrimmerNew editor = openEditor(ActivityTrimmerNew.class, pick(list, silent).intent);
        editor.findViewById(R.id.btSave).performClick();
        assertEquals("This video have no audio.Select another Video.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused clip adds no segment, so there is still one.
        assertEquals(1, AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());

        list.findViewById(R.id.btnAddMore).performClick();
        Intent second = pick(list, b).intent;
        save(openEditor(ActivityTrimmerNew.class, second), list, second);

        // The first segment edited to 0.8–2 s.
        row(list, 0).findViewById(R.id.imgEdit).performClick();
        // The edit button opens the editor for a result, with that segment.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        editor = openEditor(ActivityTrimmerNew.class, edit);
        range(editor, 800, 2000);
        save(editor, list, edit);
        assertEquals(2, AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
        // Editing replaces the segment rather than adding one, and its start lands at 800 ms
        // within 30 ms.
        assertEquals(800, AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getStartTime(), 30);

        list.findViewById(R.id.btnfinish).performClick();
        // Clicking finish only starts the service, so its intent is read from the shadow
        // application.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceAudioProcessingMerge.class.getName(), intent.getComponent().getClassName());
        // The progress shown counts the time read in the segments, so it never passes 100.
        AppFlags.progressVal = 0;
        // A one-element array, so the lambda can write to it.
        final int[] highest = {0};
        // Reads progressVal every millisecond on another thread while the service works on this
        // one, and keeps the highest value seen.
        Thread watch = new Thread(() -> {
            try {
                // The loop ends only when interrupt makes sleep throw, and the empty catch then
                // lets the thread finish.
                while (true) {
                    highest[0] = Math.max(highest[0], AppFlags.progressVal);
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
            }
        });
        watch.start();
        // Runs the service's work directly on the test thread, so only the watcher can see
        // progress while it runs.
        Robolectric.buildService(ServiceAudioProcessingMerge.class, intent).create().get().onHandleIntent(intent);
        watch.interrupt();
        // join makes sure highest holds its final value before it is read.
        watch.join();
        // A peak above 50 shows that progress rose past half, and it must not pass 100.
        assertTrue(highest[0] > 50 && highest[0] <= 100);
        File[] out = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyMergeAudios").listFiles();
        assertEquals(1, out.length);
        long[] info = TestMedia.probe(out[0]);
        // 1200 ms from the first segment (2000 − 800) plus 2000 ms from the second clip gives 3200
        // ms, within 300 ms.
        assertEquals(3200, info[0], 300);
        assertEquals(2, info[3]);
    }

    @Test
    public void aRecorderThatCannotStartEndsAsFailed() throws Exception {
        File a = TestMedia.clip("a.mp4", 160, 120, 2, true);
        ActivitySelectedVideoList list = listWith(a);
        // A file standing in the output folder's place makes the export fail.
        EditorRun.blockFolder("MyMergeAudios");
        list.findViewById(R.id.btnfinish).performClick();
        // Runs the service on a worker thread with a 60 s limit. The failure shows up as the final
        // notification.
        EditorRun.runWithin(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 60);
        assertEquals("Export Failed", EditorRun.notice());
    }

    /** From the home screen's tool, the segment list with the clip picked and saved in the editor. */
    private static ActivitySelectedVideoList listWith(File clip) throws Exception {
        MainActivity home = MergeSteps.homeTool(R.id.btnMergeAudio);
        ActivitySelectedVideoList list = Robolectric.buildActivity(ActivitySelectedVideoList.class,
                pick(home, clip).intent).setup().get();
        // The list opens the editor for its first clip at once, and saving it gives the first
        // segment.
        Intent first = shadowOf(list).getNextStartedActivityForResult().intent;
        save(openEditor(ActivityTrimmerNew.class, first), list, first);
        return list;
    }
}
