package com.bellatra.magicvfly.videotrimmer.activities;

import android.app.Activity;

public class ActivityTrimmerResize extends Activity {
}
