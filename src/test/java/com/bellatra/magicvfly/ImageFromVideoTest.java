/*
 * Checks the image tools end to end under Robolectric, starting from a generated clip or a
 * gradient picture and ending with the pixels the app saves or shows. The first test follows one
 * user path: the home screen, the gallery result, the frame grabber, the image list and its
 * dialog, then the editor. Saved JPEGs are read back from external storage between steps. The
 * second test writes its own PNG, opens the editor on it directly and presses each effect button
 * in turn. Both tests read the editor through the static helpers, which take the display view's
 * bitmap after the main looper has run and compare each colour channel within 8 of a value clamped
 * to 0–255.
 */
package com.bellatra.magicvfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.bellatra.magicvfly.mycreations.audioimage.ActivitEditImage;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;
import com.bellatra.magicvfly.mycreations.audioimage.ImageOutputMediaModel;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;
import com.bellatra.magicvfly.videotrimmer.activities.ActivityGrabFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ImageFromVideoTest {

    /**
     * Runs before each test, so the override is in place before any activity whose tasks it has to
     * catch is built.
     */
    @Before
    public void runTasksInPlace() {
        // The editor's AsyncTasks run on the test thread; their onPostExecute waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                // Running the task inside execute means its background step has finished by the
                // time execute returns, which leaves only the posted result for idle() to deliver.
                r.run();
            }
        });
    }

    /**
     * Tool 6: a frame of the paused video is saved as a JPEG, the image tab lists it, and the
     * editor turns it, sets a background colour, moves it by a drag and saves what it shows as a
     * new JPEG.
     */
    @Test
    public void grabListEditSave() throws Exception {
        // The clip is 160×120 at 25 fps for 2 s, which is 50 frames with no sound; its red marker
        // covers x < 40 and y < 30.
        File clip = TestMedia.clip("clip.mp4", 160, 120, 2, false);
        // Every permission the home screen may ask for is granted up front, so its buttons go
        // straight on to start their activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnGetImage).performClick();
        Intent gallery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityVideoGallery.class.getName(), gallery.getComponent().getClassName());
        // The gallery hands its pick back through the static videoUri, so the path must be set
        // before the result is delivered to the home screen.
        ActivityVideoGallery.videoUri = clip.getPath();
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent());
        Intent grab = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityGrabFrame.class.getName(), grab.getComponent().getClassName());

        ActivityGrabFrame grabber = Robolectric.buildActivity(ActivityGrabFrame.class, grab).setup().get();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip.getPath());
        player.prepare();
        // The test prepares a real MediaPlayer on the clip and calls the view's prepared listener
        // itself, as the device would once the video is ready.
        shadowOf((VideoView) grabber.findViewById(R.id.addcutsvideoview)).getOnPreparedListener().onPrepared(player);
        // This first tap starts playback, so the capture that follows is refused with a toast; the
        // second tap pauses again.
        grabber.findViewById(R.id.videoplaybtn).performClick();
        grabber.findViewById(R.id.btnCapture).performClick();
        assertEquals("Please. pause the Video To capture Image", ShadowToast.getTextOfLatestToast());
        grabber.findViewById(R.id.videoplaybtn).performClick();
        ((SeekBar) grabber.findViewById(R.id.musicGrabSeekBar)).setProgress(1000);
        // The seek bar was moved to 1000 ms, so this capture takes the frame at 1 s.
        grabber.findViewById(R.id.btnCapture).performClick();
        File dir = new File(Environment.getExternalStorageDirectory(), "CE_VideoEditor/MyImages");
        File[] saved = dir.listFiles();
        // Exactly one file is expected in the folder: the capture just made.
        assertEquals(1, saved.length);
        assertEquals("Image Saved: " + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        Bitmap frame = decode(saved[0]);
        assertEquals(160, frame.getWidth());
        // Pixel (10,10) lies inside the red marker, which confirms the colour channels were not
        // swapped on the way to JPEG.
        assertPixel(frame, 10, 10, 255, 0, 0);
        // Frame 25 (1 s at 25 fps) has grey level 10 + 4 * 25.
        assertEquals(110, Color.green(frame.getPixel(100, 80)), 10);

        home.findViewById(R.id.btnMyAudioImageCreation).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        // Intents are taken from the home screen's queue until the image list's intent is reached.
        while (!list.getComponent().getClassName().equals(ActivityImageOutput.class.getName())) {
            list = shadowOf(home).getNextStartedActivity();
        }
        ActivityImageOutput output = Robolectric.buildActivity(ActivityImageOutput.class, list).setup().get();
        GridView grid = output.findViewById(R.id.simpleListview);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid's single entry must point at the capture file.
        assertEquals(saved[0].getPath(), ((ImageOutputMediaModel) grid.getAdapter().getItem(0)).url);
        // Tapping item 0 opens a dialog whose edit button starts the editor for a result.
        grid.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.editImg).performClick();
        Intent edit = shadowOf(output).getNextStartedActivityForResult().intent;

        ActivitEditImage editor = Robolectric.buildActivity(ActivitEditImage.class, edit).setup().get();
        // Idling lets the editor's posted work run, so the display view holds its bitmap before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap before = shown(editor);
        int side = before.getWidth();
        // The frame is fitted into the square view with clear bands above and below.
        assertEquals(side, before.getHeight());
        assertEquals(0, Color.alpha(before.getPixel(side / 2, 2)));
        // A 160×120 frame fitted into a side×side square is 3·side/4 high, so its top edge sits at
        // side/2 − 3·side/8. For example, with side 480 the picture runs from y 60 to 420, and
        // (10, 70) lands in the red marker.
        assertPixel(before, 10, side / 2 - side * 3 / 8 + 10, 255, 0, 0);
        editor.findViewById(R.id.editBitmapRotate).performClick();
        // ci4 sets the view's background, which the next line checks as a ColorDrawable of plain
        // blue.
        editor.findViewById(R.id.ci4).performClick();
        ImageView view = editor.findViewById(R.id.displayView);
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());
        // Dragging one finger 20 px down moves the picture with it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The move goes from y 100 to 120 with x unchanged, which is a 20 px drag straight down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 120, 0));
        // Done saves what the view shows as a second file in the same folder.
        editor.findViewById(R.id.editbitmapdone).performClick();
        File[] now = dir.listFiles();
        assertEquals(2, now.length);
        // listFiles gives no fixed order, so the new file is whichever entry is not the first
        // capture.
        File done = now[0].equals(saved[0]) ? now[1] : now[0];
        assertEquals("Image Saved: " + done.getPath(), ShadowToast.getTextOfLatestToast());
        Bitmap result = decode(done);
        assertEquals(side, result.getWidth());
        // Turned clockwise: the red corner is now top right, 20 px lower; blue shows at the left
        // band and above the picture.
        assertPixel(result, side - 1 - (side / 2 - side * 3 / 8 + 10), 30, 255, 0, 0);
        assertPixel(result, 5, side / 2, 0, 0, 255);
        assertPixel(result, side / 2, 10, 0, 0, 255);
        // The centre should still show the grey of frame 25; the tolerance is 12 because the image
        // has been through JPEG twice.
        assertEquals(110, Color.green(result.getPixel(side / 2, side / 2)), 12);
    }

    /** Each effect button shows the untouched source changed as the effect's name says. */
    @Test
    public void effectButtons() throws Exception {
        // A colourful square: red grows to the right, green downwards, blue fixed.
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Red runs from 40 to 238 and green from 30 to 228, with blue fixed at 90, so no
                // channel is clipped at either end of the square.
                picture.setPixel(x, y, Color.rgb(40 + 2 * x, 30 + 2 * y, 90));
            }
        }
        // The picture is saved as PNG, which is lossless, so pixel comparisons against computed
        // values stay exact apart from the editor's own scaling.
        File file = new File(Environment.getExternalStorageDirectory(), "picture.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // The editor opens straight on the file through its imagePath extra, bypassing the list
        // screen.
        ActivitEditImage editor = Robolectric.buildActivity(ActivitEditImage.class,
                new Intent().putExtra("imagePath", file.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap src = shown(editor);
        int w = src.getWidth(), h = src.getHeight();
        // The sample point (w/3, h/2) is far from every edge, so the diagonal neighbours read for
        // effect43 stay inside the bitmap.
        int x = w / 3, y = h / 2;
        int c = src.getPixel(x, y);
        // grey weights red, green and blue by 0.299, 0.587 and 0.114 in integer thousandths, which
        // is the same formula lum uses.
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c), grey = (299 * r + 587 * g + 114 * b) / 1000;

        assertPixel(apply(editor, R.id.effect1), x, y, r, g, b);
        assertPixel(apply(editor, R.id.effect4), x, y, grey, grey, grey);
        assertPixel(apply(editor, R.id.effect7), x, y, 255 - r, 255 - g, 255 - b);
        Bitmap reflected = apply(editor, R.id.effect9);
        // A reflection half as tall as the picture is added below it, so the bitmap grows from h
        // to h + h/2 rows.
        assertEquals(h + h / 2, reflected.getHeight());
        assertEquals(src.getPixel(x, y), reflected.getPixel(x, y));
        int below = reflected.getPixel(x, h + 10);
        assertTrue(Color.alpha(below) > 0 && Color.alpha(below) < 255);
        // Row h+10 mirrors row h−11 at partial alpha. The 24-bit RGB values are compared as whole
        // numbers within 0x030303, so a difference of 3 in red alone still passes.
        assertEquals(src.getPixel(x, h - 11) & 0xFFFFFF, below & 0xFFFFFF, 0x030303);
        assertPixel(apply(editor, R.id.effect11), x, y, 0, 0, b);
        assertPixel(apply(editor, R.id.effect12), x, y, 0, g, b);
        assertPixel(apply(editor, R.id.effect13), x, y, 0, g, 0);
        assertPixel(apply(editor, R.id.effect14), x, y, r, g, 0);
        assertPixel(apply(editor, R.id.effect16), x, y, r, 0, 0);
        assertPixel(apply(editor, R.id.effect17), x, y, r, 0, b);
        // Blue is scaled by 1.67, so a blue of 90 is expected to read about 150.
        assertPixel(apply(editor, R.id.effect21), x, y, r, g, Math.round(b * 1.67f));
        // Tints add 100 (or 50) to chosen channels of the grey; assertPixel clamps anything above
        // 255.
        assertPixel(apply(editor, R.id.effect24), x, y, grey + 100, grey + 100, grey);
        assertPixel(apply(editor, R.id.effect25), x, y, grey, grey + 100, grey);
        assertPixel(apply(editor, R.id.effect26), x, y, grey + 100, grey, grey + 100);
        assertPixel(apply(editor, R.id.effect27), x, y, grey, grey, grey + 100);
        assertPixel(apply(editor, R.id.effect28), x, y, grey + 100, grey + 50, grey + 50);
        assertPixel(apply(editor, R.id.effect32), x, y, r - 60, g - 60, b - 60);
        // effect41 mirrors left to right, so the source pixel at (x, y) reappears at (w−1−x, y).
        assertEquals(src.getPixel(x, y), apply(editor, R.id.effect41).getPixel(w - 1 - x, y), 0x030303);
        float[] before = new float[3], after = new float[3];
        Color.colorToHSV(c, before);
        Color.colorToHSV(apply(editor, R.id.effect42).getPixel(x, y), after);
        // Adding 360 before the modulo keeps the hue shift positive when the turn wraps past 0°.
        // The expected shift is 50° ± 3.
        assertEquals(50, (after[0] - before[0] + 360) % 360, 3);
        int upLeft = lum(src.getPixel(x - 1, y - 1)), downRight = lum(src.getPixel(x + 1, y + 1));
        // The emboss result is mid grey, 128, plus the luminance of the lower-right neighbour
        // minus that of the upper-left one.
        assertPixel(apply(editor, R.id.effect43), x, y, 128 + downRight - upLeft, 128 + downRight - upLeft, 128 + downRight - upLeft);
    }

    static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    static Bitmap shown(ActivitEditImage editor) {
        // This cast fails with ClassCastException if the view holds anything other than a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.displayView)).getDrawable()).getBitmap();
    }

    static Bitmap apply(ActivitEditImage editor, int button) {
        // The click starts the effect, and idling delivers its result to the view before the
        // bitmap is read.
        editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown(editor);
    }

    static int lum(int c) {
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    static void assertPixel(Bitmap bitmap, int x, int y, int r, int g, int b) {
        int c = bitmap.getPixel(x, y);
        String where = "pixel " + Integer.toHexString(c) + " expected " + r + "," + g + "," + b;
        // Each expected channel is clamped to 0–255 and may differ by up to 8. The failure message
        // shows the actual pixel in hex.
        assertEquals(where, Math.max(0, Math.min(255, r)), Color.red(c), 8);
        assertEquals(where, Math.max(0, Math.min(255, g)), Color.green(c), 8);
        assertEquals(where, Math.max(0, Math.min(255, b)), Color.blue(c), 8);
    }
}
