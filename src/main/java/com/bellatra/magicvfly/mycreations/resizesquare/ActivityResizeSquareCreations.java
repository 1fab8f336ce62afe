package com.bellatra.magicvfly.mycreations.resizesquare;

import android.app.Activity;

public class ActivityResizeSquareCreations extends Activity {
}
