package com.bellatra.magicvfly.videotoaudioextractor;

import android.app.Activity;

public class ActivityTrimmerNew extends Activity {
}
