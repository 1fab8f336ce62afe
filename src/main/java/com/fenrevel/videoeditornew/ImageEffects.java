/*
 * Every effect goes through a few helpers. Matrix effects build a ColorMatrixColorFilter and draw
 * the source once through it, and flip draws with a negative canvas scale. The per-pixel effects
 * read all pixels into an int array and write a new bitmap from it.
 */
package com.fenrevel.videoeditornew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Picture effects of the image editor. Each returns a new ARGB_8888 bitmap and leaves its source
 * as it was; alpha is kept, so the transparent border of a fitted picture stays transparent.
 */
public class ImageEffects {

    /** Grey by luminance: r = g = b = 0.299 r + 0.587 g + 0.114 b. */
    public static Bitmap doGreyscale(Bitmap src) {
        // Zero offsets, so only the weighting applies: pure red becomes grey 76.
        return grey(src, 0, 0, 0);
    }

    /** Every colour channel c becomes 255 - c. */
    public static Bitmap doInvert(Bitmap src) {
        // The alpha row is the identity, so transparency survives; a channel at 200 becomes 55.
        return colorMatrix(src, new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
    }

    /**
     * The picture with its lower half mirrored underneath, fading from half strength to nothing:
     * the result is half as tall again as the source.
     */
    public static Bitmap applyReflection(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        // Integer halving: a source 100 tall gives 150 rows, one 101 tall gives 151, and one 1
        // tall gives no reflection.
        Bitmap out = Bitmap.createBitmap(w, h + h / 2, Bitmap.Config.ARGB_8888);
        int[] row = new int[w];
        for (int y = 0; y < h + h / 2; y++) {
            // Row h + k of the result mirrors row h - 1 - k of the source.
            src.getPixels(row, 0, w, 0, y < h ? y : 2 * h - 1 - y, w, 1);
            if (y >= h) {
                // The fade runs from 0.5 at the first reflected row down toward 0. With h 100, row
                // 100 gets 0.5 and row 149 gets 0.01.
                float fade = 0.5f * (1 - (y - h) / (float) (h / 2));
                for (int x = 0; x < w; x++) {
                    // Scales only alpha and keeps RGB, so the fade shows as transparency over
                    // whatever the bitmap is drawn on.
                    row[x] = ((int) ((row[x] >>> 24) * fade) << 24) | (row[x] & 0xFFFFFF);
                }
            }
            out.setPixels(row, 0, w, 0, y, w, 1);
        }
        return out;
    }

    /** Each channel multiplied by the shading colour's: Color.BLUE keeps only the blue channel. */
    public static Bitmap applyShadingFilter(Bitmap src, int shadingColor) {
        ColorMatrix m = new ColorMatrix();
        // The shading colour's alpha is ignored. Orange 0xFF8000 keeps red, scales green by
        // 128/255 and drops blue.
        m.setScale(((shadingColor >> 16) & 0xFF) / 255f, ((shadingColor >> 8) & 0xFF) / 255f,
                (shadingColor & 0xFF) / 255f, 1);
        return colorMatrix(src, m.getArray());
    }

    /** Raises one channel (type 1 red, 2 green, 3 blue) by percent per cent. */
    public static Bitmap boost(Bitmap src, int type, float percent) {
        // Percent 50 gives a gain of 1.5, so red 200 becomes 300 and is clamped to 255. A negative
        // percent lowers the channel, and a type outside 1 to 3 returns an unchanged copy.
        float gain = 1 + percent / 100;
        ColorMatrix m = new ColorMatrix();
        m.setScale(type == 1 ? gain : 1, type == 2 ? gain : 1, type == 3 ? gain : 1, 1);
        return colorMatrix(src, m.getArray());
    }

    /** Grey by luminance, then depth times red, green and blue added to the channels. */
    public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
        // Depth 20 with red 1.5 adds 30 to red after the grey step, clamped at 255.
        return grey(src, depth * (float) red, depth * (float) green, depth * (float) blue);
    }

    /** Adds value (negative darkens) to every colour channel. */
    public static Bitmap doBrightness(Bitmap src, int value) {
        // Results are clamped, so value 100 turns 200 into 255 and value -100 turns 50 into 0.
        return colorMatrix(src, new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0});
    }

    /** Type 1 turns the picture upside down, type 2 mirrors it left to right. */
    public static Bitmap flip(Bitmap src, int type) {
        // Any type other than 1 or 2 gives an unmirrored copy.
        return draw(src, type == 2 ? -1 : 1, type == 1 ? -1 : 1, null);
    }

    /** Turns every hue by degree degrees around the colour wheel, keeping saturation and value. */
    public static Bitmap tintImage(Bitmap src, int degree) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = new int[w * h];
        float[] hsv = new float[3];
        src.getPixels(p, 0, w, 0, 0, w, h);
        for (int i = 0; i < p.length; i++) {
            Color.colorToHSV(p[i], hsv);
            // Wraps past 360: hue 350 turned by 20 becomes 10.
            hsv[0] = (hsv[0] + degree) % 360;
            p[i] = Color.HSVToColor(p[i] >>> 24, hsv);
        }
        return pixels(p, w, h);
    }

    /**
     * Relief in grey: 128 plus the luminance of the pixel down-right minus that of the pixel
     * up-left, so flat areas turn mid grey and edges light or dark.
     */
    public static Bitmap emboss(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = new int[w * h];
        int[] e = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Neighbours are clamped at the border, so edge pixels compare against themselves
                // or their nearest row or column.
                int a = p[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)];
                int b = p[Math.min(y + 1, h - 1) * w + Math.min(x + 1, w - 1)];
                // Clamped to 0..255: a up-left of 200 and b down-right of 50 give 128 - 150, which
                // becomes 0.
                int v = Math.max(0, Math.min(255, 128 + luminance(b) - luminance(a)));
                e[y * w + x] = (p[y * w + x] & 0xFF000000) | (v << 16) | (v << 8) | v;
            }
        }
        return pixels(e, w, h);
    }

    private static Bitmap pixels(int[] p, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(p, 0, w, 0, 0, w, h);
        return out;
    }

    private static int luminance(int c) {
        // Integer weights in thousandths keep the result within 0..255; white gives (299 + 587 +
        // 114) * 255 / 1000 = 255.
        return (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
    }

    private static Bitmap grey(Bitmap src, float r, float g, float b) {
        return colorMatrix(src, new float[]{
                0.299f, 0.587f, 0.114f, 0, r,
                0.299f, 0.587f, 0.114f, 0, g,
                0.299f, 0.587f, 0.114f, 0, b,
                0, 0, 0, 1, 0});
    }

    private static Bitmap colorMatrix(Bitmap src, float[] m) {
        Paint paint = new Paint();
        // The 4x5 matrix is row-major: each row gives one output channel as weights of R, G, B and
        // A plus an offset.
        paint.setColorFilter(new ColorMatrixColorFilter(m));
        return draw(src, 1, 1, paint);
    }

    /** Draws src, scaled by sx, sy (-1 mirrors) about its centre, onto a new bitmap of its size. */
    private static Bitmap draw(Bitmap src, float sx, float sy, Paint paint) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Scaling about the centre keeps a mirrored image inside the bitmap; a scale of 1, 1 is a
        // plain copy through the paint.
        canvas.scale(sx, sy, src.getWidth() / 2f, src.getHeight() / 2f);
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }
}
