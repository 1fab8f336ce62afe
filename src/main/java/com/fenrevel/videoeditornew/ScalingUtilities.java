/*
 * decodeResourceFromURI reads only the image bounds first, then picks a power-of-two sample size,
 * decodes, rotates if asked and hands off to createScaledBitmap. decodeResource skips the
 * sampling. Each intermediate bitmap is recycled as soon as the next one exists.
 */
package com.fenrevel.videoeditornew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes and scales bitmaps to an exact size. FIT keeps the whole picture inside the size,
 * centred on a transparent ground; CROP fills the size and cuts off what sticks out.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        FIT, CROP
    }

    /** A new ARGB_8888 bitmap of exactly dstWidth x dstHeight. */
    public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        // FIT takes the smaller ratio and CROP the larger. For 400x200 into 100x100, FIT scales by
        // 0.25 to 100x50 and CROP by 0.5 to 200x100.
        float scale = scalingLogic == ScalingLogic.FIT
                ? Math.min((float) dstWidth / srcWidth, (float) dstHeight / srcHeight)
                : Math.max((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
        int width = Math.round(srcWidth * scale);
        int height = Math.round(srcHeight * scale);
        // Centres the picture: FIT above gives top 25, CROP gives left -50, and the canvas clips
        // whatever lies outside.
        int left = (dstWidth - width) / 2;
        int top = (dstHeight - height) / 2;
        // An ARGB_8888 bitmap starts fully transparent, which is the ground FIT leaves around the
        // picture.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, new Rect(0, 0, srcWidth, srcHeight),
                new Rect(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    public Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Bitmap unscaled = BitmapFactory.decodeResource(res, resId);
        Bitmap scaled = createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
        // The decoded source is recycled here, unlike in createScaledBitmap, which leaves its
        // input to the caller.
        unscaled.recycle();
        return scaled;
    }

    /** Decodes the image at uri, turns it upright by degrees and scales it to the size. */
    public Bitmap decodeResourceFromURI(int dstWidth, int dstHeight, ScalingLogic scalingLogic, Context context,
                                        Uri uri, int degrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // loaded.
        decode(context, uri, options);
        // Halve the decoded size while it stays at least twice the wanted size.
        options.inSampleSize = 1;
        // For 4000x3000 wanted at 1000x750, sizes 2 and 4 pass, while 8 gives 500 < 1000. So 4 is
        // used and decodes at exactly 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= dstWidth
                && options.outHeight / (options.inSampleSize * 2) >= dstHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap unscaled = decode(context, uri, options);
        // Angle 0 skips the extra copy; 90 or 270 swaps width and height before scaling.
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(unscaled, 0, 0, unscaled.getWidth(), unscaled.getHeight(), matrix, true);
            unscaled.recycle();
            unscaled = rotated;
        }
        Bitmap scaled = createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
        unscaled.recycle();
        return scaled;
    }

    private Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // Read failures, including a stream that cannot be opened, come out unchecked with the
            // uri in the message.
            throw new IllegalArgumentException("Cannot read " + uri, e);
        }
    }
}
