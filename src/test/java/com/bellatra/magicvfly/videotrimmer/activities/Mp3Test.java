package com.bellatra.magicvfly.videotrimmer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp3Test {
    @Test
    public void silentVideoGetsTheDialogAndAGalleryPickGivesTheRangesAudio() throws Exception {
        File silent = TestMedia.clip("silent.mp4", 160, 120, 2, false);
        ActivityTrimmerMp3 editor = EditorRun.open(ActivityTrimmerMp3.class, R.id.btnGetMp3, silent);
        EditorRun.tap(editor, R.id.btSave);
        assertEquals("This video have no audio.Select another Video.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Another video, picked with the editor's own Gallery button (left of its title), is loaded in its place.
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, true);
        ((ViewGroup) editor.findViewById(R.id.editorTitle).getParent()).getChildAt(0).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ActivityVideoGallery.class.getName(), gallery.intent.getComponent().getClassName());
        ActivityVideoGallery.videoUri = clip.getAbsolutePath();
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        EditorRun.loaded(editor, clip);
        EditorRun.range(editor, 0.4, 0.9);
        File out = EditorRun.save(editor);
        assertEquals("MyAudio", out.getParentFile().getName());
        long[] info = TestMedia.probe(out);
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
        // A file where the output folder should be, so the recorder cannot start.
        new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyAudio").createNewFile();
        EditorRun.save(editor);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Export Failed", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
