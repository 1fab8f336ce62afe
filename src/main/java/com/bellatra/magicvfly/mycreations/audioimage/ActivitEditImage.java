/*
 * Lets the user restyle one image before saving it. The file path arrives in the imagePath extra
 * and is decoded into a square that fits the screen, and that decoded bitmap stays the unchanging
 * source. An effect tap rebuilds the shown image in a background task: the effect is applied to
 * the source, then the result is turned by the rotation built up so far. A rotate tap turns the
 * shown image one more quarter and adds 90 to that rotation, so taps in either order give the same
 * picture. A swatch tap changes only the view's background, and a separate task fills the effect
 * buttons with thumbnails made by the same effect calls. The done tap captures the view as drawn
 * and writes it as a JPEG; unless the purchase flag is set, ads are shown and the banner follows
 * the activity's resume, pause and destroy.
 */
package com.bellatra.magicvfly.mycreations.audioimage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.ImageEffects;
import com.fenrevel.videoeditornew.ScalingUtilities;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.ui.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen behind activity_edit_image. The public methods that take a View (rotateBitmap,
 * setBckColor, setEffect, effectsVisible, bckgrndVisible, actFinish) have the shape of click
 * handlers, and each reads only the id or tag of the view passed in.
 */
public class ActivitEditImage extends Activity {

    /**
     * Copy of what the image view drew the last time done was tapped, including the chosen
     * background color. It is static, so it belongs to the class rather than to one screen and is
     * still set after this activity finishes.
     */
    public static Bitmap selectedBitmap;
    ImageButton effect4, effect9, effect1, effect7, effect21, effect41, effect42, effect43, effect11, effect12, effect13, effect14, effect16, effect17, effect24, effect25, effect26, effect27, effect28, effect32;
    /**
     * Total clockwise turn in degrees added by rotate taps, always one of 0, 90, 180 or 270.
     * setEffect turns each freshly made effect by this much, so a new effect keeps the user's
     * rotation. Example: four taps give 90, 180, 270, then 0, the same as a full turn.
     */
    int angle = 0;
    /**
     * bitmap holds the decoded source with only the EXIF rotation applied, and effects always
     * start from it. effectBitmap is the small thumbnail the effect previews are made from, and
     * the effectNPreview fields are those previews, one per effect button.
     */
    Bitmap bitmap, effect4Preview, effect7Preview, effect9Preview, effect11Preview, effect12Preview, effect13Preview, effect14Preview, effect16Preview, effect17Preview, effect21Preview, effect24Preview, effect25Preview, effect26Preview, effect27Preview, effect28Preview, effect32Preview, effect41Preview, effect42Preview, effect43Preview, effectBitmap;
    /**
     * tempBitmap is the bitmap on screen. It always equals the current effect applied to bitmap
     * and then turned by angle, and each change assigns a new bitmap to it rather than drawing
     * into the old one.
     */
    Bitmap tempBitmap, bMapRotate;
    /**
     * imageLoc is the full path of the JPEG written by the last save. uri holds the plain file
     * path from the intent; every use wraps it in a File, and the decoder also gets it through
     * Uri.fromFile.
     */
    String imageLoc, uri;
    Button effect, bckcolor;
    boolean rotateFlag;
    TouchImageView selectedImageView;
    Configuration config;
    /**
     * Layout params of the image view, reused in onCreate to make the view square.
     */
    ViewGroup.LayoutParams prm;
    ScalingUtilities scalingUtilities = new ScalingUtilities();
    /**
     * Id of the background swatch that currently carries the 4-pixel check margin. setCheckMark
     * reads it to clear the old mark and then stores the new id; because it starts as ci0, the
     * first call clears ci0.
     */
    int checkColorId = R.id.ci0;
    /**
     * Id of the effect button that currently carries the check margin. It starts as effect1, so
     * marking effect1 first only re-applies its margins.
     */
    int checkEffectid = R.id.effect1;
    /**
     * dimension is the side in pixels of the square image view and of the box the source is
     * decoded into. orientation is the EXIF turn in degrees from getExifOrientation, passed to
     * every decode of the user's file.
     */
    int dimension, orientation;
    Settings settings;
    /**
     * Banner ad view. It stays null when the purchase flag is set, which is why every lifecycle
     * method checks it before use.
     */
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because every findViewById below looks up views in it.
        setContentView(R.layout.activity_edit_image);

        // Marks swatch ci3 as selected at start. Since checkColorId starts at ci0, this also
        // resets ci0's margins; the image view's background color itself is not changed here.
        Button button = (Button) findViewById(R.id.ci3);
        setCheckMark(button);

        settings = Settings.getSettings(this);
        // Interstitial and banner are only for users without the purchase flag; otherwise adView
        // stays null.
        if (!settings.getPurchaseFlag()) {

            // The shared interstitial is shown only if it exists and has finished loading;
            // otherwise nothing is shown and the screen carries on.
            if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded())
                MainActivity.interstitial.show();

            adView = (AdView) findViewById(R.id.ad);
            // The banner stays hidden until the listener reports a loaded ad, so no empty slot is
            // shown. When offline no request is made and it stays hidden.
            adView.setVisibility(View.GONE);

            if (AppFlags.isOnline(ActivitEditImage.this)) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }

        }

        selectedImageView = ((TouchImageView) findViewById(R.id.displayView));
        // Start from the shorter screen side, so the square view fits whichever way the device is
        // held.
        dimension = getDimension();
        prm = selectedImageView.getLayoutParams();

        config = getResources().getConfiguration();

        // Small screen layouts give up another 70dp. For example, 480 px at density 1.5 becomes
        // 480 - 105 = 375, because convertToDp(70) = (int)(105.5) = 105.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dimension = dimension - convertToDp(70);
        }

        // Displays at the default 160 dpi (scale 1.0) lose 35 more pixels. Both reductions can
        // apply on the same device.
        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
            dimension = dimension - convertToDp(35);

        }

        // Width and height get the same value, so the view is a square with the same side as the
        // decode box.
        prm.height = prm.width = dimension;
        selectedImageView.setLayoutParams(prm);

        // References are kept because EffectPreviewsTask later sets the thumbnails on these
        // buttons.
        effect1 = (ImageButton) findViewById(R.id.effect1);
        effect4 = (ImageButton) findViewById(R.id.effect4);
        effect7 = (ImageButton) findViewById(R.id.effect7);
        effect9 = (ImageButton) findViewById(R.id.effect9);
        effect11 = (ImageButton) findViewById(R.id.effect11);
        effect12 = (ImageButton) findViewById(R.id.effect12);
        effect13 = (ImageButton) findViewById(R.id.effect13);
        effect14 = (ImageButton) findViewById(R.id.effect14);
        effect16 = (ImageButton) findViewById(R.id.effect16);
        effect17 = (ImageButton) findViewById(R.id.effect17);
        effect21 = (ImageButton) findViewById(R.id.effect21);
        effect24 = (ImageButton) findViewById(R.id.effect24);
        effect25 = (ImageButton) findViewById(R.id.effect25);
        effect26 = (ImageButton) findViewById(R.id.effect26);
        effect27 = (ImageButton) findViewById(R.id.effect27);
        effect28 = (ImageButton) findViewById(R.id.effect28);
        effect32 = (ImageButton) findViewById(R.id.effect32);
        effect41 = (ImageButton) findViewById(R.id.effect41);
        effect42 = (ImageButton) findViewById(R.id.effect42);
        effect43 = (ImageButton) findViewById(R.id.effect43);

        // The path must be read before the EXIF lookup and the decode, since both read the file at
        // this path.
        uri = getIntent().getStringExtra("imagePath");
        orientation = getExifOrientation(uri);

        // The user's file is decoded into a dimension-by-dimension box with FIT logic, and the
        // EXIF orientation is passed to the decoder.
        bitmap = scalingUtilities.decodeResourceFromURI(dimension, dimension, ScalingUtilities.ScalingLogic.FIT, this, Uri.fromFile(new File(uri)), orientation);
        selectedImageView.setImageBitmap(bitmap);

        // Until a tap changes it, the shown bitmap is the source itself; later changes assign new
        // bitmaps to tempBitmap.
        tempBitmap = bitmap;

        // Adds only the pressed-state tint; the click behaviour for these buttons is set
        // separately below.
        buttonEffect((Button) findViewById(R.id.editbitmapdone));
        buttonEffect((Button) findViewById(R.id.editBitmapEffects));
        buttonEffect((Button) findViewById(R.id.editBitmapRotate));
        buttonEffect((Button) findViewById(R.id.editBitmapbckgrnd));

        effect = (Button) findViewById(R.id.editBitmapEffects);
        bckcolor = (Button) findViewById(R.id.editBitmapbckgrnd);

        // The effects strip and the background-color strip take turns in the same area: each
        // button shows its own strip and hides the other.
        effect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                effectsVisible(v);
            }
        });

        bckcolor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                bckgrndVisible(v);
            }
        });

        findViewById(R.id.editbitmapdone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawing cache holds the view as it renders, so the saved image includes the
                // background color chosen with the swatches as well as the bitmap.
                selectedImageView.setDrawingCacheEnabled(true);
                selectedBitmap = selectedImageView.getDrawingCache();

                try {
                    // A copy is kept because the cache bitmap belongs to the view and is released
                    // when caching is turned off at the end of this handler.
                    selectedBitmap = selectedBitmap.copy(selectedBitmap.getConfig(), selectedBitmap.isMutable());

                } catch (Exception e) {
                    // If the copy throws, the cache bitmap is passed through createScaledBitmap at
                    // its own width and height, and that result is copied as mutable. Garbage
                    // collection is requested before and after.
                    System.gc();
                    selectedBitmap = scalingUtilities.createScaledBitmap(selectedBitmap, selectedBitmap.getWidth(), selectedBitmap.getHeight(),
                            ScalingUtilities.ScalingLogic.FIT);
                    selectedBitmap = selectedBitmap.copy(selectedBitmap.getConfig(), true);
                    System.gc();
                }

                try {
                    // Any other failure while saving is dropped here. saveImage shows its own
                    // toast for an IOException.
                    saveImage(selectedBitmap);
                } catch (Exception e) {
                    // saving failures are ignored
                }

                // Turning caching off releases the cache, which is why selectedBitmap had to be a
                // copy. Each tap on done saves a new file.
                selectedImageView.setDrawingCacheEnabled(false);

            }
        });

        // 70dp converted to pixels by dpToPx, which scales by horizontal dpi; at an xdpi of 320
        // this is 70 × 2 = 140.
        int effectThumbDim = dpToPx(70);
        try {

            // Thumbnails are made from a bundled drawable rather than the user's image, so they
            // show each effect on the same sample picture.
            this.effectBitmap = scalingUtilities.decodeResource(getResources(), R.drawable.effect_thumb, effectThumbDim, effectThumbDim,
                    ScalingUtilities.ScalingLogic.FIT);

        } catch (Exception e) {
            // If the drawable cannot be decoded, the user's own file is used instead, with CROP
            // logic into the same 70dp box and the same EXIF orientation.
            effectBitmap = scalingUtilities.decodeResourceFromURI(effectThumbDim, effectThumbDim, ScalingUtilities.ScalingLogic.CROP, this, Uri.fromFile(new File(
                    uri)), orientation);
        }

        // effectBitmap must be set before this task starts, because its background step copies
        // effectBitmap for every preview.
        new EffectPreviewsTask().execute();

        // Simulates a tap on the first effect button so its click handler runs at startup, just as
        // a real tap on that button would.
        findViewById(R.id.effect1).performClick();

    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
     * nearest pixel; 70 at density 2.0 gives 140.5, truncated to 140.
     */
    private int convertToDp(int size) {
        final float scale = getResources().getDisplayMetrics().density;

        int pixel = (int) (size * scale + 0.5f);

        return pixel;
    }

    /**
     * Turns the image on screen by a further quarter turn and records it in angle, so later effect
     * taps reproduce the same rotation.
     */
    public void rotateBitmap(View v) {

        Matrix matrix = new Matrix();
        // angle wraps from 270 back to 0 instead of reaching 360, which keeps it in the four
        // values setEffect expects.
        angle = angle + 90;
        if (angle > 270) {
            angle = 0;
        }
        // The matrix always turns by 90, not by angle, because tempBitmap already carries the
        // earlier turns; only the new quarter is added.
        matrix.postRotate(90);

        // A new rotated bitmap replaces tempBitmap, and the effect already on it is kept; passing
        // true turns on filtering for the rotation.
        tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

        selectedImageView.setImageBitmap(tempBitmap);

    }

    public void effectsVisible(View v) {
        // Hides the color strip with INVISIBLE rather than GONE, so it keeps its space and the
        // layout does not shift when switching strips.
        findViewById(R.id.freecolorScroll).setVisibility(View.INVISIBLE);
        findViewById(R.id.effectscrollview).setVisibility(View.VISIBLE);

    }

    public void bckgrndVisible(View v) {
        // Mirror of effectsVisible: the color strip is shown and the effects strip hidden, again
        // keeping its space.
        findViewById(R.id.effectscrollview).setVisibility(View.INVISIBLE);
        findViewById(R.id.freecolorScroll).setVisibility(View.VISIBLE);

    }

    /**
     * Handles taps on swatch buttons ci0 to ci36, 37 in all. Each case marks the tapped button and
     * sets the image view's background to the color in that button's tag. Any other id reaches
     * default and changes nothing.
     */
    public void setBckColor(View v) {

        int id = v.getId();
        // The tag is read before the switch and must be a String that Color.parseColor accepts,
        // such as #RRGGBB; parseColor throws IllegalArgumentException for other text.
        String tag = (String) v.getTag();
        Button button;
        switch (id) {
            // Each case looks the button up again by its own id, which gives the same view as v;
            // the work is identical in all cases.
            case R.id.ci0:
                button = (Button) findViewById(R.id.ci0);
                setCheckMark(button);
                // Only the background changes, so the color shows wherever the bitmap does not
                // cover the square view, and it ends up in the saved image through the drawing
                // cache.
                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci1:
                button = (Button) findViewById(R.id.ci1);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci2:
                button = (Button) findViewById(R.id.ci2);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci3:
                button = (Button) findViewById(R.id.ci3);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci4:
                button = (Button) findViewById(R.id.ci4);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci5:
                button = (Button) findViewById(R.id.ci5);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci6:
                button = (Button) findViewById(R.id.ci6);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci7:
                button = (Button) findViewById(R.id.ci7);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci8:
                button = (Button) findViewById(R.id.ci8);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci9:
                button = (Button) findViewById(R.id.ci9);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci10:
                button = (Button) findViewById(R.id.ci10);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci11:
                button = (Button) findViewById(R.id.ci11);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci12:
                button = (Button) findViewById(R.id.ci12);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci13:
                button = (Button) findViewById(R.id.ci13);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci14:
                button = (Button) findViewById(R.id.ci14);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci15:
                button = (Button) findViewById(R.id.ci15);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci16:
                button = (Button) findViewById(R.id.ci16);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci17:
                button = (Button) findViewById(R.id.ci17);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci18:
                button = (Button) findViewById(R.id.ci18);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci19:
                button = (Button) findViewById(R.id.ci19);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci20:
                button = (Button) findViewById(R.id.ci20);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci21:
                button = (Button) findViewById(R.id.ci21);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci22:
                button = (Button) findViewById(R.id.ci22);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci23:
                button = (Button) findViewById(R.id.ci23);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci24:
                button = (Button) findViewById(R.id.ci24);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;

            case R.id.ci25:
                button = (Button) findViewById(R.id.ci25);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci26:
                button = (Button) findViewById(R.id.ci26);
                setCheckMark(button);
                // Same steps as every other swatch case, just with no blank line between them.
                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci27:
                button = (Button) findViewById(R.id.ci27);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci28:
                button = (Button) findViewById(R.id.ci28);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci29:
                button = (Button) findViewById(R.id.ci29);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci30:
                button = (Button) findViewById(R.id.ci30);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci31:
                button = (Button) findViewById(R.id.ci31);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci32:
                button = (Button) findViewById(R.id.ci32);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;

            case R.id.ci33:
                button = (Button) findViewById(R.id.ci33);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci34:
                button = (Button) findViewById(R.id.ci34);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci35:
                button = (Button) findViewById(R.id.ci35);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;
            case R.id.ci36:
                button = (Button) findViewById(R.id.ci36);
                setCheckMark(button);

                selectedImageView.setBackgroundColor(Color.parseColor(tag));
                break;

            // Ids outside ci0 to ci36 leave both the check mark and the background unchanged.
            default:
                break;
        }

    }

    /**
     * Marks a selection by giving the button fresh MATCH_PARENT LinearLayout params with 4-pixel
     * margins, which shrink it inside its cell. The previous selection gets margins of 0 back. The
     * values are pixels, not dp, and the new params replace the buttons' existing ones.
     */
    private void setCheckMark(Button button) {
        int id = button.getId();
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        prms.setMargins(4, 4, 4, 4);
        button.setLayoutParams(prms);

        // Tapping the already-marked swatch only re-applies its margins. The stored id must belong
        // to a Button in this layout, because it is looked up and cast on the next change.
        if (checkColorId != id) {
            Button prevButton = (Button) findViewById(checkColorId);
            prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            prms.setMargins(0, 0, 0, 0);
            prevButton.setLayoutParams(prms);

            checkColorId = id;
        }

    }

    // Applies the chosen effect to the original bitmap, keeping the current rotation.
    public void setEffect(View v) {
        // The matrix is built once per tap from the angle at that moment. The background task
        // captures it, so the turn applied is fixed when the tap happens.
        int id = v.getId();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // The try covers only showing the dialog and starting the task. Exceptions inside
        // doInBackground are thrown on the worker thread and are not caught here.
        try {
            switch (id) {

                // No filter: the source is only turned by angle. This brings back the unfiltered
                // image and drops any earlier effect while keeping the rotation.
                case R.id.effect1:

                    final MyProgressDialog prgDialog1 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    // Every case follows one pattern. A dialog is shown on the UI thread, the
                    // bitmap work runs in doInBackground, and showing the result, moving the check
                    // mark and cancelling the dialog happen in onPostExecute on the UI thread.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            // Only a rotated copy of the source is made, with filtering on; the
                            // source itself is not changed.
                            tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect1);
                            prgDialog1.cancel();

                        }

                    }.execute();
                    break;

                case R.id.effect11:

                    final MyProgressDialog prgDialog2 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... arg0) {
                            // The copy comes first so the filter never touches bitmap, which every
                            // later effect needs unchanged; the filtered result is then turned by
                            // angle.
                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Uses the same color as effect11Preview in EffectPreviewsTask, so the
                            // full image matches its thumbnail.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.BLUE);

                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect11);
                            prgDialog2.cancel();

                        }

                    }.execute();
                    break;

                case R.id.effect12:
                    final MyProgressDialog prgDialog3 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Same shading call as effect12Preview, with cyan in place of blue.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.CYAN);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);

                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect12);
                            prgDialog3.cancel();

                        }

                    }.execute();
                    break;

                case R.id.effect13:
                    final MyProgressDialog prgDialog4 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Same shading call as effect13Preview, with green.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.GREEN);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            // In this case the dialog is cancelled before the check mark moves;
                            // the order varies between cases, but both steps run in the same
                            // UI-thread callback.
                            prgDialog4.cancel();
                            setCheckMarkEffect(R.id.effect13);
                        }

                    }.execute();

                    break;

                case R.id.effect14:
                    final MyProgressDialog prgDialog5 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Same shading call as effect14Preview, with yellow.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.YELLOW);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog5.cancel();
                            setCheckMarkEffect(R.id.effect14);

                        }

                    }.execute();
                    break;

                case R.id.effect16:
                    final MyProgressDialog prgDialog6 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Same shading call as effect16Preview, with red.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.RED);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog6.cancel();
                            setCheckMarkEffect(R.id.effect16);
                        }

                    }.execute();
                    break;

                case R.id.effect17:
                    final MyProgressDialog prgDialog7 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                            // Same shading call as effect17Preview, with magenta.
                            tempBitmap = ImageEffects.applyShadingFilter(tempBitmap, Color.MAGENTA);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog7.cancel();
                            setCheckMarkEffect(R.id.effect17);
                        }

                    }.execute();
                    break;

                case R.id.effect21:
                    final MyProgressDialog prgDialog11 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                            // Arguments match effect21Preview exactly, so the thumbnail shows what
                            // this button produces.
                            tempBitmap = ImageEffects.boost(tempBitmap, 3, 67);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog11.cancel();
                            setCheckMarkEffect(R.id.effect21);

                        }

                    }.execute();
                    break;

                case R.id.effect24:

                    final MyProgressDialog prgDialog15 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // This case and effect25 to effect28 all use createSepiaToningEffect,
                            // each with its own four arguments. Each set is repeated unchanged in
                            // the matching preview line of EffectPreviewsTask.
                            tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap, 10, 10, 10, 0.0);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog15.cancel();
                            setCheckMarkEffect(R.id.effect24);
                        }

                    }.execute();

                    break;

                case R.id.effect25:
                    final MyProgressDialog prgDialog14 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Differs from effect24 only in the second argument, 0 instead of 10;
                            // matches effect25Preview.
                            tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap, 10, 0, 10, 0.0);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog14.cancel();
                            setCheckMarkEffect(R.id.effect25);

                        }

                    }.execute();

                    break;

                case R.id.effect26:
                    final MyProgressDialog prgDialog13 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // The last argument is the int 10 here, not 0.0 as in effect24 and
                            // effect25; matches effect26Preview.
                            tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap, 10, 10, 0, 10);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog13.cancel();
                            setCheckMarkEffect(R.id.effect26);

                        }

                    }.execute();

                    break;

                case R.id.effect27:
                    final MyProgressDialog prgDialog12 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Arguments 10, 0, 0, 10; the same as effect27Preview.
                            tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap, 10, 0, 0, 10);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog12.cancel();
                            setCheckMarkEffect(R.id.effect27);

                        }

                    }.execute();
                    break;

                case R.id.effect28:
                    final MyProgressDialog prgDialog8 = MyProgressDialog.show(
                            ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Arguments 10, 10, 5, 5; the same as effect28Preview.
                            tempBitmap = ImageEffects.createSepiaToningEffect(tempBitmap, 10, 10, 5, 5);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog8.cancel();
                            setCheckMarkEffect(R.id.effect28);

                        }

                    }.execute();

                    break;

                case R.id.effect32:
                    final MyProgressDialog prgDialog10 = MyProgressDialog.show(
                            ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Brightness offset of -60, the same value used for effect32Preview.
                            tempBitmap = ImageEffects.doBrightness(tempBitmap, -60);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog10.cancel();
                            setCheckMarkEffect(R.id.effect32);
                        }

                    }.execute();
                    break;

                case R.id.effect4:
                    final MyProgressDialog prgDialog16 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // Greyscale has no arguments; the result is turned by angle like every
                            // other case.
                            tempBitmap = ImageEffects.doGreyscale(tempBitmap);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect4);
                            prgDialog16.cancel();
                        }

                    }.execute();
                    break;

                case R.id.effect41:
                    final MyProgressDialog prgDialog17 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // flip with argument 2, as in effect41Preview. The rotation by angle
                            // comes after the flip.
                            tempBitmap = ImageEffects.flip(tempBitmap, 2);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog17.cancel();
                            setCheckMarkEffect(R.id.effect41);
                        }

                    }.execute();
                    break;

                case R.id.effect42:
                    final MyProgressDialog prgDialog18 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // tintImage with 50, as in effect42Preview.
                            tempBitmap = ImageEffects.tintImage(tempBitmap, 50);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog18.cancel();
                            setCheckMarkEffect(R.id.effect42);
                        }

                    }.execute();
                    break;

                case R.id.effect43:
                    final MyProgressDialog prgDialog19 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // emboss takes no arguments; it is followed by the same rotation step
                            // as the other cases.
                            tempBitmap = ImageEffects.emboss(tempBitmap);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            prgDialog19.cancel();
                            setCheckMarkEffect(R.id.effect43);
                        }

                    }.execute();
                    break;

                case R.id.effect7:
                    final MyProgressDialog prgDialog20 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // doInvert on the copy; the source stays unchanged for later taps.
                            tempBitmap = ImageEffects.doInvert(tempBitmap);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect7);
                            prgDialog20.cancel();
                        }

                    }.execute();
                    break;

                case R.id.effect9:
                    final MyProgressDialog prgDialog21 = MyProgressDialog
                            .show(ActivitEditImage.this, null, null);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {

                            tempBitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

                            // applyReflection may change the bitmap's size. The rotation then uses
                            // whatever width and height the result has, because it reads them from
                            // tempBitmap.
                            tempBitmap = ImageEffects.applyReflection(tempBitmap);
                            tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            selectedImageView.setImageBitmap(tempBitmap);
                            setCheckMarkEffect(R.id.effect9);
                            prgDialog21.cancel();
                        }

                    }.execute();
                    break;

                // Ids other than the 20 effect buttons show no dialog and start no task.
                default:
                    break;
            }
        } catch (Exception e) {
            // errors while starting an effect are ignored
        }

    }

    /**
     * Same margin marking as setCheckMark, but for effect buttons and taking an id directly. It is
     * called from onPostExecute, so the mark moves only after the new image is shown.
     */
    private void setCheckMarkEffect(int id) {
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        prms.setMargins(4, 4, 4, 4);
        ((ImageButton) findViewById(id)).setLayoutParams(prms);

        // When the id is already marked, only its margins are re-applied and checkEffectid keeps
        // its value.
        if (checkEffectid != id) {
            prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            prms.setMargins(0, 0, 0, 0);
            ((ImageButton) findViewById(checkEffectid)).setLayoutParams(prms);

            checkEffectid = id;
        }
    }

    /**
     * Turns the file's EXIF orientation into clockwise degrees. Tags for a 90, 180 or 270 turn
     * give those numbers; a missing tag, the normal value, mirrored values and an unreadable file
     * all give 0.
     */
    public static int getExifOrientation(String filepath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            // A read failure is logged and then handled like a file with no tag.
            ex.printStackTrace();
        }
        if (exif != null) {
            // -1 is the default returned when the tag is missing, and it falls through to return
            // 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the shorter side of the default display in pixels; for 1080 by 1920 this is 1080.
     * When width and height are equal, width is returned, which is the same value.
     */
    private int getDimension() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        if (width <= height) {
            return width;
        }
        return height;
    }

    /**
     * Scales by xdpi, the measured horizontal density, rather than the density bucket convertToDp
     * uses, so the two can differ for the same dp. For example, 70 at an xdpi of 403 gives
     * round(70 × 2.51875) = round(176.3) = 176.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Decodes the file again with the same box, FIT logic and orientation as onCreate, replaces
     * the source bitmap with the result and returns it.
     */
    public Bitmap setBitmap() {
        bitmap = scalingUtilities.decodeResourceFromURI(dimension, dimension, ScalingUtilities.ScalingLogic.FIT, this, Uri.fromFile(new File(uri)), orientation);
        return bitmap;
    }

    // Tints the button background while it is pressed.
    public static void buttonEffect(View button) {
        // Static, so it can be attached to any view. The view must have a background drawable,
        // because both branches call methods on getBackground().
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // SRC_ATOP draws the fixed color only over the background's own pixels, so
                        // transparent areas stay clear while the finger is down.
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Lifting the finger removes the tint. Other actions, such as moves, do
                        // not change it.
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // and click listener still run.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        // adView is null when ads were skipped for purchased users, so resume is forwarded only
        // when a banner exists.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Same null check as onResume; the banner is paused before the activity pauses.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // The same OK result with an empty intent is also set in actFinish and onBackPressed;
            // any exception from setting it is dropped.
            setResult(RESULT_OK, new Intent());
        } catch (Exception e) {
        }
        if (adView != null) {
            // Releases the banner before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void saveImage(Bitmap bitmap) {
        // The parent folder is created before the subfolder. The return value of mkdirs is not
        // checked, so a folder that could not be made shows up later as the stream error.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File myDir = new File(Environment.getExternalStorageDirectory() + "/CE_VideoEditor/MyImages");

        try {
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            // The name joins a fixed prefix, the current time in milliseconds and .jpg, so each
            // save creates a new file rather than overwriting the last one.
            String fname = "CE_Image" + System.currentTimeMillis() + ".jpg";
            // imageLoc records the full path; the success toast and the media scan both use it.
            imageLoc = myDir + "/" + fname;
            File file = new File(myDir, fname);

            // If the folder is missing, opening the stream throws FileNotFoundException, an
            // IOException, which leads to the failure toast below.
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90. JPEG stores no transparency, so transparent pixels are not
                // kept in the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                // The finally block closes the stream even when compress or flush throws.
                out.close();
            }

            // Shown only after the file has been written and closed. An IOException skips both
            // this toast and the media scan, and shows the failure toast instead.
            Toast.makeText(this, "Image Saved: " + imageLoc, Toast.LENGTH_LONG).show();

            try {
                // Asks the media scanner to index the new file so other apps can list it. The
                // completion callback is empty, and scan errors are dropped.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{imageLoc}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
            }

        } catch (IOException e) {
            // Shown for any IOException from opening, writing, flushing or closing; other
            // exception types pass to the caller.
            Toast.makeText(this, "Image not saved!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the same OK result as onBackPressed and onDestroy, then closes the screen.
     */
    public void actFinish(View v) {
        try {
            setResult(RESULT_OK, new Intent());
        } catch (Exception e) {
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            // Sets the result before the default back handling finishes the activity.
            setResult(RESULT_OK, new Intent());
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    // Builds the preview thumbnails for every effect button.
    private class EffectPreviewsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute on the UI thread and cancelled in onPostExecute.
         */
        MyProgressDialog prgDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog appears before any thumbnail work starts and stays up until every button
            // has its preview.
            prgDialog = MyProgressDialog.show(ActivitEditImage.this, null, null);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Every preview starts from its own copy of effectBitmap, so no effect acts on the
            // shared thumbnail that effect1 shows as it is.
            effect4Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect4Preview = ImageEffects.doGreyscale(effect4Preview);

            effect7Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect7Preview = ImageEffects.doInvert(effect7Preview);

            effect9Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect9Preview = ImageEffects.applyReflection(effect9Preview);

            effect11Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect11Preview = ImageEffects.applyShadingFilter(effect11Preview, Color.BLUE);

            effect12Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect12Preview = ImageEffects.applyShadingFilter(effect12Preview, Color.CYAN);

            effect13Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect13Preview = ImageEffects.applyShadingFilter(effect13Preview, Color.GREEN);

            effect14Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect14Preview = ImageEffects.applyShadingFilter(effect14Preview, Color.YELLOW);

            effect16Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect16Preview = ImageEffects.applyShadingFilter(effect16Preview, Color.RED);

            effect17Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect17Preview = ImageEffects.applyShadingFilter(effect17Preview, Color.MAGENTA);

            effect21Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            // Each effect call and its arguments are repeated unchanged from the matching case in
            // setEffect, so a thumbnail shows what tapping its button produces.
            effect21Preview = ImageEffects.boost(effect21Preview, 3, 67);

            effect24Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect24Preview = ImageEffects.createSepiaToningEffect(effect24Preview, 10, 10, 10, 0.0);

            effect25Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect25Preview = ImageEffects.createSepiaToningEffect(effect25Preview, 10, 0, 10, 0.0);

            effect26Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect26Preview = ImageEffects.createSepiaToningEffect(effect26Preview, 10, 10, 0, 10);

            effect27Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect27Preview = ImageEffects.createSepiaToningEffect(effect27Preview, 10, 0, 0, 10);

            effect28Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect28Preview = ImageEffects.createSepiaToningEffect(effect28Preview, 10, 10, 5, 5);

            effect32Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect32Preview = ImageEffects.doBrightness(effect32Preview, -60);

            effect41Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect41Preview = ImageEffects.flip(effect41Preview, 2);

            effect42Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect42Preview = ImageEffects.tintImage(effect42Preview, 50);

            effect43Preview = effectBitmap.copy(effectBitmap.getConfig(), effectBitmap.isMutable());
            effect43Preview = ImageEffects.emboss(effect43Preview);

            // Only the preview fields are written here; the buttons are touched in onPostExecute,
            // which runs on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // effect1 shows the unfiltered thumbnail and is marked as the current effect. Because
            // checkEffectid starts as effect1, only its margins are re-applied.
            effect1.setBackgroundDrawable(new BitmapDrawable(getResources(), effectBitmap));
            setCheckMarkEffect(R.id.effect1);

            effect4.setBackgroundDrawable(new BitmapDrawable(getResources(), effect4Preview));
            effect7.setBackgroundDrawable(new BitmapDrawable(getResources(), effect7Preview));
            effect9.setBackgroundDrawable(new BitmapDrawable(getResources(), effect9Preview));
            effect11.setBackgroundDrawable(new BitmapDrawable(getResources(), effect11Preview));
            effect12.setBackgroundDrawable(new BitmapDrawable(getResources(), effect12Preview));
            effect13.setBackgroundDrawable(new BitmapDrawable(getResources(), effect13Preview));
            effect14.setBackgroundDrawable(new BitmapDrawable(getResources(), effect14Preview));
            // effect16 is the only button that also gets its preview as image content, on top of
            // the same bitmap as its background.
            effect16.setImageBitmap(effect16Preview);
            effect16.setBackgroundDrawable(new BitmapDrawable(getResources(), effect16Preview));
            effect17.setBackgroundDrawable(new BitmapDrawable(getResources(), effect17Preview));
            effect21.setBackgroundDrawable(new BitmapDrawable(getResources(), effect21Preview));
            effect24.setBackgroundDrawable(new BitmapDrawable(getResources(), effect24Preview));
            effect25.setBackgroundDrawable(new BitmapDrawable(getResources(), effect25Preview));
            effect26.setBackgroundDrawable(new BitmapDrawable(getResources(), effect26Preview));
            effect27.setBackgroundDrawable(new BitmapDrawable(getResources(), effect27Preview));
            effect28.setBackgroundDrawable(new BitmapDrawable(getResources(), effect28Preview));
            effect32.setBackgroundDrawable(new BitmapDrawable(getResources(), effect32Preview));
            effect41.setBackgroundDrawable(new BitmapDrawable(getResources(), effect41Preview));
            effect42.setBackgroundDrawable(new BitmapDrawable(getResources(), effect42Preview));
            effect43.setBackgroundDrawable(new BitmapDrawable(getResources(), effect43Preview));

            try {
                // Cancel is wrapped so a dialog that can no longer be dismissed does not stop the
                // rest of the callback.
                prgDialog.cancel();
            } catch (Exception e) {
            }
        }
    }

}
