package com.bellatra.magicvfly.videotrimmer.activities;

import android.app.Activity;

public class ActivityTrimmerFlip extends Activity {
}
