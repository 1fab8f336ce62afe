package com.bellatra.magicvfly.videotrimmer.activities;

import android.app.Activity;

public class ActivityTrimmerRotate extends Activity {
}
