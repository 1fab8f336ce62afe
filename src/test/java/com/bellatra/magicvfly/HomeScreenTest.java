package com.bellatra.magicvfly;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void showsTwoPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
