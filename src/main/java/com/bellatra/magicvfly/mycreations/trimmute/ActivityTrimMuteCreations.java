package com.bellatra.magicvfly.mycreations.trimmute;

import android.app.Activity;

public class ActivityTrimMuteCreations extends Activity {
}
