/*
 * Base for pager adapters that adds a refresh which first forces the pager's current page index
 * through reflection on a private ViewPager field, then calls the normal notifyDataSetChanged.
 */
package com.syrivan.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.lang.reflect.Field;

public abstract class SyrivanFragmentPagerAdapter extends FragmentPagerAdapter {

    public SyrivanFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void notifyDataSetChanged(ViewPager viewPager, int currentPageIndex) {
        // Set the pager's private current item before refreshing
        try {
            // If the field is absent or cannot be set, the exception is swallowed and the pager
            // keeps its own index.
            final Field viewPagerField = ViewPager.class.getDeclaredField("mCurItem");
            viewPagerField.setAccessible(true);
            viewPagerField.set(viewPager, currentPageIndex);
        } catch (Exception e) {
            // Best effort; refresh anyway
        }
        notifyDataSetChanged();
    }

}
