package com.lorvanix.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lorvanix.fragment.GifPageFragment;

/**
 * Pages of the composer's GIF pager, one GifPageFragment per GIF of the last search. The page
 * count is set from outside; pages are rebuilt on every data change, so a new search never shows
 * an old page.
 */
public class GifPageAdapter extends FragmentStatePagerAdapter {

    private int count;
    private Fragment currentFragment;

    public GifPageAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        return GifPageFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == currentFragment) {
            currentFragment = null;
        }
        super.destroyItem(container, position, object);
    }

    /**
     * The page shown, or null while the pager is empty.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
