package com.bellatra.magicvfly.videogallery;

import android.app.Activity;

public class ActivityVideoGallery extends Activity {
    public static String videoUri;
}
