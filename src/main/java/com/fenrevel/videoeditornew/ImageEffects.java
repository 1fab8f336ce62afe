package com.fenrevel.videoeditornew;

import android.graphics.Bitmap;

public class ImageEffects {
    public static Bitmap doGreyscale(Bitmap src) { return src; }
    public static Bitmap doInvert(Bitmap src) { return src; }
    public static Bitmap applyReflection(Bitmap src) { return src; }
    public static Bitmap applyShadingFilter(Bitmap src, int shadingColor) { return src; }
    public static Bitmap boost(Bitmap src, int type, float percent) { return src; }
    public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) { return src; }
    public static Bitmap doBrightness(Bitmap src, int value) { return src; }
    public static Bitmap flip(Bitmap src, int type) { return src; }
    public static Bitmap tintImage(Bitmap src, int degree) { return src; }
    public static Bitmap emboss(Bitmap src) { return src; }
}
