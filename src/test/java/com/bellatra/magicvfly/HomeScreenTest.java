/*
 * Robolectric tests that drive the home screens, gallery, audio picker and info screen through
 * real clicks and recorded activity starts, then feed results back by hand with receiveResult.
 * Statics such as AppFlags and ActivityVideoGallery.videoUri persist across tests in one JVM, so
 * setUp resets the flags the screens read.
 */
package com.bellatra.magicvfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellatra.magicvfly.audiogallery.ActivitySelectAudio;
import com.bellatra.magicvfly.mergevideo.ActivitySelectedVideoListMerge;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityTrimmerSlowFast;
import com.fenrevel.videoeditornew.ActivityFirstScreen;
import com.fenrevel.videoeditornew.ActivityMoreInfo;
import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Settings is a JVM-wide singleton: keep the rate prompt from counting up across tests.
        Settings.getSettings(app).setRatingFlag(true);
        // Reset so that an export marked as running in one test cannot leak into the next.
        AppFlags.isVideoConversionProgress = false;
    }

    @Test
    public void tabButtonsSwitchBetweenTheTwoPages() {
        // setup runs create, start and resume, so the tab buttons and the pager are live.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        assertNotNull(home.findViewById(R.id.btnSlowMotion));
        assertNotNull(home.findViewById(R.id.btnTrim));
        home.findViewById(R.id.btntab2).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.btntab1).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void toolAsksPermissionsThenGalleryPickOpensEditorOrRetry() throws Exception {
        // Both clips must exist before the gallery opens, because pick expects exactly two items.
        File longClip = TestMedia.clip("long.mp4", 160, 120, 2, false);
        File shortClip = TestMedia.clip("short.mp4", 160, 120, 1, false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowHome = shadowOf(home);

        home.findViewById(R.id.btnSlowMotion).performClick();
        ShadowActivity.PermissionsRequest request = shadowHome.getLastRequestedPermission();
        // The request shows up twice: as recorded permissions and as a started activity with the
        // platform's request action. That activity is consumed here so it does not turn up later.
        assertEquals(6, request.requestedPermissions.length);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowHome.getNextStartedActivity().getAction());
        // Zeros are PERMISSION_GRANTED, so only index 2 is denied, and that one denial is enough
        // for the toast and no gallery.
        int[] results = new int[6];
        results[2] = PackageManager.PERMISSION_DENIED;
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowHome.getNextStartedActivity());

        // The permissions are granted in the shadow application too, not only reported in the
        // result array.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
        ShadowActivity.IntentForResult toGallery = shadowHome.getNextStartedActivityForResult();
        assertEquals(ActivityVideoGallery.class.getName(), toGallery.intent.getComponent().getClassName());
        assertEquals(MainActivity.RESULT_LOAD_VIDEO, toGallery.requestCode);

        // The 1-second clip asks to pick again; Yes reopens the gallery.
        pick(toGallery.intent, "short.mp4");
        // Delivered with no data intent; the choice sits in the static
        // ActivityVideoGallery.videoUri that pick asserted.
        shadowHome.receiveResult(toGallery.intent, Activity.RESULT_OK, null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video should be more than 1 second.Try Again", shadowOf(retry).getMessage().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the next started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        toGallery = shadowHome.getNextStartedActivityForResult();
        assertEquals(ActivityVideoGallery.class.getName(), toGallery.intent.getComponent().getClassName());

        pick(toGallery.intent, "long.mp4");
        shadowHome.receiveResult(toGallery.intent, Activity.RESULT_OK, null);
        // The editor is started for a result, and slow motion maps to the slow/fast editor with
        // vidType slow.
        Intent editor = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(ActivityTrimmerSlowFast.class.getName(), editor.getComponent().getClassName());
        assertEquals(longClip.getAbsolutePath(), editor.getStringExtra("videouripath"));
        assertEquals("slow", editor.getStringExtra("vidType"));
    }

    /** Opens the gallery, checks it lists both clips, taps the named one. */
    private void pick(Intent intent, String name) {
        // Built from the exact intent the home screen started, so its extras reach the gallery.
        ActivityVideoGallery gallery = Robolectric.buildActivity(ActivityVideoGallery.class, intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.videoGrid);
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Items are file paths, matched by name rather than by position.
            if (new File((String) grid.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(grid).performItemClick(i);
            }
        }
        // A tap must both finish the gallery with RESULT_OK and set the static videoUri.
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(name, new File(ActivityVideoGallery.videoUri).getName());
    }

    @Test
    public void audioPickerReturnsTrackAndStartOrCancel() throws Exception {
        File song = TestMedia.tone("song.mp3", 3);
        // A path to no file is enough to build the merge screen here.
        Intent start = new Intent(app, ActivitySelectedVideoListMerge.class).putExtra("videouripath", "/none.mp4");
        ActivitySelectedVideoListMerge merge = Robolectric.buildActivity(ActivitySelectedVideoListMerge.class, start).setup().get();
        // Drops whatever the merge screen started for a result on creation, so the next one read
        // is the picker.
        shadowOf(merge).getNextStartedActivityForResult();
        merge.DoneWithselectAudio();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radio_custom).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(merge).getNextStartedActivityForResult();
        assertEquals(3333, toPicker.requestCode);

        ActivitySelectAudio picker = Robolectric.buildActivity(ActivitySelectAudio.class, toPicker.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.audioList);
        // The merge screen's own blank audio is on storage too.
        assertEquals(2, list.getAdapter().getCount());
        // List order is not relied on; items are names without the extension.
        int songAt = "song".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("song", list.getAdapter().getItem(songAt));
        shadowOf(list).performItemClick(songAt);
        SeekBar seek = (SeekBar) picker.findViewById(R.id.seekStart);
        // Checked as a window around 3000 rather than one exact value.
        assertTrue(seek.getMax() > 2900 && seek.getMax() < 3200);
        // The seek position comes back unchanged as the minTime extra.
        seek.setProgress(1200);
        click(picker, "OK");
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(song.getAbsolutePath(), result.getStringExtra("path"));
        assertEquals(1200, result.getIntExtra("minTime", -1));
        // Feeding the picker's result back by hand shows the name with its extension and reveals
        // the music seek layout in the still-open dialog.
        shadowOf(merge).receiveResult(toPicker.intent, Activity.RESULT_OK, result);
        assertEquals("Song Name=song.mp3", merge.mTextMusicName.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.musicSeekLayout).getVisibility());

        // A fresh picker left with Back returns RESULT_CANCELED, with nothing chosen.
        picker = Robolectric.buildActivity(ActivitySelectAudio.class, toPicker.intent).setup().get();
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void moreOpensTheInfoScreenFromBothHomeScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnInfo).performClick();
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMoreInfo.class.getName(), info.getComponent().getClassName());
        ActivityMoreInfo screen = Robolectric.buildActivity(ActivityMoreInfo.class, info).setup().get();
        // Matches the test package's version name; a different versionName breaks this assert.
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.txtVersion)).getText().toString());

        // The first screen's info button must start the same screen.
        ActivityFirstScreen first = Robolectric.buildActivity(ActivityFirstScreen.class).setup().get();
        first.findViewById(R.id.btnInfo).performClick();
        assertEquals(ActivityMoreInfo.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the view showing this text, as a user taps a button. */
    public static void click(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // Text matching finds views whose text contains the string, ignoring case. The assert on
        // exactly one match keeps the click from landing on the wrong view.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }
}
