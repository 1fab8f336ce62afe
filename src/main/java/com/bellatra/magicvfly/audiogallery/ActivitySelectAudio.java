package com.bellatra.magicvfly.audiogallery;

import android.app.Activity;

public class ActivitySelectAudio extends Activity {
}
