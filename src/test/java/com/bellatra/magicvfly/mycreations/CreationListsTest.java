/*
 * Robolectric tests of the creation-list screens. Each test copies generated media into folders
 * under CE_VideoEditor with put, sets AppFlags.activityType to choose the tab a screen opens on,
 * builds the screen and reads its GridView rows through shown. Row buttons are clicked on views
 * taken from the adapter's getView. The intents, dialogs, toasts, settings and content resolver
 * updates that follow are checked through Robolectric shadows. confirmDelete and shared run the
 * main looper before checking, so work a click posted has already happened by then.
 */
package com.bellatra.magicvfly.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.TestMedia;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.mycreations.audioimage.ImageOutputAdapter;
import com.bellatra.magicvfly.mycreations.audioimage.audio.files.MediaItem;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.MyCreationsMediaModelMergeVideo;
import com.bellatra.magicvfly.mycreations.resizesquare.ActivityResizeSquareCreations;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;
import com.bellatra.magicvfly.mycreations.rotateflip.ActivityRotateFlipCreations;
import com.bellatra.magicvfly.mycreations.slowfast.ActivitySlowFastCreations;
import com.bellatra.magicvfly.mycreations.trimmute.ActivityTrimMuteCreations;
import com.fenrevel.videoeditornew.AppFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppFlags.activityType is a static that outlives any one screen, so every test sets it again
 * right before building each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CreationListsTest {

    /** A tool's output: the file copied into its folder under CE_VideoEditor, made and scanned then. */
    private static File put(File source, String folder, String name, long modified) throws Exception {
        // The lists read their files from folders under external storage's CE_VideoEditor, so each
        // tool's output goes into its own subfolder there. mkdirs does nothing when the folder
        // already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/" + folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.copy throws when the target name already exists, so within a test each folder and
        // name pair is used only once.
        Files.copy(source.toPath(), file.toPath());
        // Both times come from modified. For example 1700000100000 ms becomes DATE_ADDED
        // 1700000100 s, which is 100 s after the file put at 1700000000000, so the file's time and
        // its media store row agree on which file is later.
        file.setLastModified(modified);
        ContentValues added = new ContentValues();
        added.put(MediaStore.MediaColumns.DATE_ADDED, modified / 1000);
        // The media store row is matched by its DATA path. The update changes nothing if no row
        // has that path yet.
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Files.getContentUri("external"),
                added, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
        return file;
    }

    private static List<String> shown(GridView grid) {
        List<String> paths = new ArrayList<String>();
        // Rows are read through the adapter rather than the grid's child views, so they count even
        // while the grid is hidden.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Each row is either a MediaItem, read by its path, or a
            // MyCreationsMediaModelMergeVideo, read by its url field. Any other item type fails
            // the cast.
            paths.add(item instanceof MediaItem ? ((MediaItem) item).getPath() : ((MyCreationsMediaModelMergeVideo) item).url);
        }
        return paths;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by a click is done before the
        // next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the delete dialog and waits for the scan to reload the list. */
    private static void confirmDelete(GridView grid, int rowsLeft) throws Exception {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The positive button confirms the delete. The dialog was opened by the row's delete click
        // just before this.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls up to 200 times, 10 ms apart (about 2 s), running the looper each time so a reload
        // posted back to the main thread gets applied. It returns without failing if the count
        // never reaches rowsLeft, and leaves that check to the caller's asserts.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() != rowsLeft; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The chooser's SEND intent: its type, and the file its stream names in the media store. */
    private static String[] shared(Activity list) {
        // The chooser may be started from posted work, so the looper runs before the started
        // activity is read.
        idle();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent travels wrapped inside the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI, so the file it names is found through its DATA column. A
        // null cursor or an empty one would fail on the lines below.
        Cursor row = list.getContentResolver().query((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        String path = row.getString(0);
        row.close();
        return new String[]{send.getType(), path};
    }

    private static void assertPlays(Activity list, File file, String type) {
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(file), play.getData());
        assertEquals(type, play.getType());
    }

    @Test
    public void videoListFromHomeScreenPlaysSharesAndDeletes() throws Exception {
        File clip = TestMedia.clip("c.mp4", 160, 120, 1, true);
        File older = put(clip, "MyTrimVideo", "CE_Video_1.mp4", 1700000000000L);
        File newer = put(clip, "MyTrimVideo", "CE_Video_2.mp4", 1700000100000L);
        // Set before the home screen is built. With this value the list opens on the tab that
        // shows MyTrimVideo, and btnFastSpeed below switches to the other tab.
        AppFlags.activityType = 11;
        // The same permissions EditorRun.open grants before it builds the home screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnMyTrimMuteCreation).performClick();
        // The home screen only starts the list. The started intent is read here and then used to
        // build the list screen.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTrimMuteCreations.class.getName(), opened.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(ActivityTrimMuteCreations.class, opened).setup().get();
        GridView grid = list.findViewById(R.id.simpleListview);
        // The newer file is listed first, since its time is 100 s later.
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), shown(grid));
        // A fresh row view for position 0, whose buttons act on the newest file.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.play_img).performClick();
        assertPlays(list, newer, "video/*");
        cell.findViewById(R.id.share_img).performClick();
        assertEquals(Arrays.asList("video/mp4", newer.getPath()), Arrays.asList(shared(list)));

        cell.findViewById(R.id.delete_img).performClick();
        // One row must remain once the newer file is gone.
        confirmDelete(grid, 1);
        assertFalse(newer.exists());
        assertEquals(Arrays.asList(older.getPath()), shown(grid));

        // Nothing muted yet: the second tab shows its message.
        list.findViewById(R.id.btnFastSpeed).performClick();
        // The second tab's folder is empty, so its message shows in place of the grid.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    /** Play, share, both ringtones and delete on the newest of two audio rows. */
    private static void audioRows(Activity list, File older, File newer) throws Exception {
        GridView grid = list.findViewById(R.id.simpleListview);
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), shown(grid));
        // Audio rows come from an ArrayAdapter; any other adapter fails this cast.
        View row = ((ArrayAdapter<?>) grid.getAdapter()).getView(0, null, grid);
        row.findViewById(R.id.imgPlay).performClick();
        assertPlays(list, newer, "audio/*");
        row.findViewById(R.id.imgshare).performClick();
        assertEquals(Arrays.asList("audio/mp3", newer.getPath()), Arrays.asList(shared(list)));

        ContentResolver resolver = list.getContentResolver();
        // The more button opens a list dialog. Item 0 sets the ringtone setting, and item 1 starts
        // a contact pick.
        row.findViewById(R.id.imgMore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The ringtone setting holds a content URI, and its DATA column gives the file it points
        // to.
        Cursor ringtone = resolver.query(Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE)),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        ringtone.moveToFirst();
        File copy = new File(ringtone.getString(0));
        ringtone.close();
        // The phone ringtone must be a byte-for-byte copy of the listed file.
        assertTrue(Arrays.equals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(copy.toPath())));

        // WRITE_CONTACTS is granted only here, just before the contact item is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        row.findViewById(R.id.imgMore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The contact is picked for a result, so the test hands back the answer itself.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // The contact URI returned by the picker is the one the later update must target.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // The shadow content resolver records every update, and the latest one is taken as the
        // contact's ringtone update.
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(resolver).getUpdateStatements();
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(contact, update.getUri());
        assertEquals(Uri.fromFile(newer).toString(), update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));

        row.findViewById(R.id.imgDelete).performClick();
        confirmDelete(grid, 1);
        assertFalse(newer.exists());
        assertEquals(Arrays.asList(older.getPath()), shown(grid));
    }

    @Test
    public void audioListsPlayShareSetRingtonesAndDelete() throws Exception {
        // Two files per audio folder, 100 s apart, plus one merged video for the merge list's
        // first tab.
        File tone = TestMedia.tone("t.mp3", 1);
        File clip = TestMedia.clip("c.mp4", 160, 120, 1, false);
        File mp3Older = put(tone, "MyAudio", "CE_Audio_1.mp3", 1700000000000L);
        File mp3Newer = put(tone, "MyAudio", "CE_Audio_2.mp3", 1700000100000L);
        File joinedOlder = put(tone, "MyMergeAudios", "CE_Audio_3.mp3", 1700000200000L);
        File joinedNewer = put(tone, "MyMergeAudios", "CE_Audio_4.mp3", 1700000300000L);
        File merged = put(clip, "MyMergeVideo", "CE_Video_5.mp4", 1700000400000L);

        // After an MP3 export the audio/image list opens on its audio tab.
        AppFlags.activityType = 5;
        audioRows(Robolectric.buildActivity(ActivityImageOutput.class).setup().get(), mp3Older, mp3Newer);

        // After joining audio the merge list opens on its audio tab; its first tab holds merged videos.
        AppFlags.activityType = 16;
        Activity mergeList = Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get();
        audioRows(mergeList, joinedOlder, joinedNewer);
        // btnSlowSpeed switches the list to its first tab.
        mergeList.findViewById(R.id.btnSlowSpeed).performClick();
        // Only the merged video shows on the first tab, not the joined audio files.
        assertEquals(Arrays.asList(merged.getPath()), shown((GridView) mergeList.findViewById(R.id.simpleListview)));
    }

    @Test
    public void eachListShowsItsTwoFoldersAndOpensOnTheToolsTab() throws Exception {
        // The same clip goes into all ten folders. The file names repeat, but never within one
        // folder.
        File clip = TestMedia.clip("c.mp4", 160, 120, 1, false);
        // Each list opens on the tab of the tool just used (the second tool here) and shows that
        // tool's folder; its first tab shows the other tool's.
        Object[][] lists = {
                {ActivitySlowFastCreations.class, 1, 2, "SlowFastMotion/SlowMotion", "SlowFastMotion/FastMotion"},
                {ActivityRotateFlipCreations.class, 3, 4, "MyRotateVideo", "MyFlipVideo"},
                {ActivityReverseAddAudioCreations.class, 8, 7, "MyReverseVideo", "AudioVideoMix"},
                {ActivityTrimMuteCreations.class, 11, 12, "MyTrimVideo", "MyMuteVideo"},
                {ActivityResizeSquareCreations.class, 14, 13, "MyResizeVideo", "MySquareVideo"},
        };
        // Files build up as the loop goes on, but each list must show only its own two folders.
        for (Object[] each : lists) {
            String first = put(clip, (String) each[3], "CE_Video_1.mp4", 1700000000000L).getPath();
            String second = put(clip, (String) each[4], "CE_Video_2.mp4", 1700000000000L).getPath();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) each[0];

            // Index 2 holds the second tool's activityType, so the list opens on its second tab.
            AppFlags.activityType = (Integer) each[2];
            Activity list = Robolectric.buildActivity(screen).setup().get();
            GridView grid = list.findViewById(R.id.simpleListview);
            // vFast is visible while the second tab is open, and vSlow once the first tab is
            // chosen.
            assertEquals(View.VISIBLE, list.findViewById(R.id.vFast).getVisibility());
            assertEquals(Arrays.asList(second), shown(grid));
            list.findViewById(R.id.btnSlowSpeed).performClick();
            assertEquals(View.VISIBLE, list.findViewById(R.id.vSlow).getVisibility());
            assertEquals(Arrays.asList(first), shown(grid));
        }
    }

    @Test
    public void audioTabShowsItsSongsAfterTheEmptyImageTab() throws Exception {
        File song = put(TestMedia.tone("t.mp3", 1), "MyAudio", "CE_Audio_1.mp3", 1700000000000L);
        // With this value the audio/image list opens on its image tab, which is empty here, so the
        // grid is hidden.
        AppFlags.activityType = 6;
        Activity list = Robolectric.buildActivity(ActivityImageOutput.class).setup().get();
        GridView grid = list.findViewById(R.id.simpleListview);
        assertEquals(View.GONE, grid.getVisibility());
        list.findViewById(R.id.btnSlowSpeed).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(Arrays.asList(song.getPath()), shown(grid));
    }

    private static void ringtoneNotSet(Activity list) {
        // Row 0 is the only song. Item 0 of its more dialog asks for the phone ringtone.
        GridView grid = list.findViewById(R.id.simpleListview);
        ((ArrayAdapter<?>) grid.getAdapter()).getView(0, null, grid).findViewById(R.id.imgMore).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Ringtone not set!", ShadowToast.getTextOfLatestToast());
        // The setting stays unset, since nothing earlier in the test sets it.
        assertNull(Settings.System.getString(list.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void ringtoneThatCannotBeCopiedIsNotSetAndTheUserIsTold() throws Exception {
        // A file stands where the ringtone folder goes, so the copy cannot be written.
        File media = new File(Environment.getExternalStorageDirectory(), "media");
        media.mkdirs();
        // assertTrue makes sure this test created the blocking file itself.
        assertTrue(new File(media, "ringtone").createNewFile());
        File tone = TestMedia.tone("t.mp3", 1);
        put(tone, "MyAudio", "CE_Audio_1.mp3", 1700000000000L);
        put(tone, "MyMergeAudios", "CE_Audio_2.mp3", 1700000000000L);
        // These values open the two audio tabs, as in the audio list test.
        AppFlags.activityType = 5;
        ringtoneNotSet(Robolectric.buildActivity(ActivityImageOutput.class).setup().get());
        AppFlags.activityType = 16;
        ringtoneNotSet(Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get());
    }

    /** The listed file is deleted elsewhere before its share is tapped: no chooser, and no crash. */
    private static void shareGone(Activity list, File file, int share) {
        GridView grid = list.findViewById(R.id.simpleListview);
        // The row is built while its file still exists, so only the share click meets the missing
        // file.
        View row = grid.getAdapter().getView(0, null, grid);
        assertTrue(file.delete());
        row.findViewById(share).performClick();
        idle();
        // No chooser or other activity is started for the missing file.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shareOfAFileNoLongerInTheMediaStoreDoesNothing() throws Exception {
        File tone = TestMedia.tone("t.mp3", 1);
        File mp3 = put(tone, "MyAudio", "CE_Audio_1.mp3", 1700000000000L);
        File joined = put(tone, "MyMergeAudios", "CE_Audio_2.mp3", 1700000000000L);
        File merged = put(TestMedia.clip("c.mp4", 160, 120, 1, false), "MyMergeVideo", "CE_Video_3.mp4", 1700000000000L);
        AppFlags.activityType = 5;
        shareGone(Robolectric.buildActivity(ActivityImageOutput.class).setup().get(), mp3, R.id.imgshare);
        AppFlags.activityType = 16;
        shareGone(Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get(), joined, R.id.imgshare);
        // This value opens the merge list on its merged-video tab, whose share button is
        // share_img.
        AppFlags.activityType = 15;
        shareGone(Robolectric.buildActivity(ActivityMergeVideoAudioCreations.class).setup().get(), merged, R.id.share_img);
        // The lookup by path finds no media store row for the deleted merged video.
        assertNull(ImageOutputAdapter.getVideoContentUriFromFilePath(RuntimeEnvironment.getApplication(), merged.getPath()));
    }
}
