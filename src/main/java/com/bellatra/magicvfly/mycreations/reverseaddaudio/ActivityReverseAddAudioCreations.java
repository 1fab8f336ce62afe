package com.bellatra.magicvfly.mycreations.reverseaddaudio;

import android.app.Activity;

public class ActivityReverseAddAudioCreations extends Activity {
}
