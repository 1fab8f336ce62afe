package com.fenrevel.videoeditornew;

import android.app.Activity;

public class ActivityMoreInfo extends Activity {
}
