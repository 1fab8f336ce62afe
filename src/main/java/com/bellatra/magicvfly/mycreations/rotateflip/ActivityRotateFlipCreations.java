package com.bellatra.magicvfly.mycreations.rotateflip;

import android.app.Activity;

public class ActivityRotateFlipCreations extends Activity {
}
