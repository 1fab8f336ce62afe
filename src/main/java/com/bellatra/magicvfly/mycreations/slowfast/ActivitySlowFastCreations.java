package com.bellatra.magicvfly.mycreations.slowfast;

import android.app.Activity;

public class ActivitySlowFastCreations extends Activity {
}
