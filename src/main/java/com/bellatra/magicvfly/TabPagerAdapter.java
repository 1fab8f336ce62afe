/*
 * Feeds a two-page pager: getItem builds a fresh Fragment_Main1 for position 0 and a
 * Fragment_Main2 for any other position.
 */
package com.bellatra.magicvfly;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The two pages of the home screen: Fragment_Main1, then Fragment_Main2.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new Fragment_Main1();
        }
        return new Fragment_Main2();
    }

    /**
     * This count must match getItem, where every position past 0 falls to Fragment_Main2, so
     * raising it alone would repeat that page.
     */
    @Override
    public int getCount() {
        return 2;
    }
}
