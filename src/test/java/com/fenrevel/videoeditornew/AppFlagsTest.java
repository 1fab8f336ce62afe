package com.fenrevel.videoeditornew;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.bellatra.magicvfly.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFlagsTest {
    @Test
    public void probe() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Video Editor", c.getString(R.string.app_name));
    }
}
