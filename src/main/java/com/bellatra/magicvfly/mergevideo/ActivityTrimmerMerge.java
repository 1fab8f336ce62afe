package com.bellatra.magicvfly.mergevideo;

import android.app.Activity;

public class ActivityTrimmerMerge extends Activity {
}
