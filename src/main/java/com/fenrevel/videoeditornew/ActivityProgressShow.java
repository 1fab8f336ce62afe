package com.fenrevel.videoeditornew;

import android.app.Activity;

public class ActivityProgressShow extends Activity {
}
