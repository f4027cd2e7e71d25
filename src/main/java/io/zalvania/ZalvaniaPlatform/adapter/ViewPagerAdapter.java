/*
 * Provides a fixed three-tab pager: position 0 is the news feed, 1 is favorites and 2 is archive,
 * each fragment built with its own position. Tab titles come from the caller's array at the same
 * index.
 */
package io.zalvania.ZalvaniaPlatform.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import io.zalvania.ZalvaniaPlatform.fragment.ArchiveFragment;
import io.zalvania.ZalvaniaPlatform.fragment.FavoritesFragment;
import io.zalvania.ZalvaniaPlatform.fragment.NewsFeedFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * getItem returns null for any position outside 0 to 2, so this count must match its switch,
     * and titles needs at least this many entries.
     */
    final int PAGE_COUNT = 3;
    private String[] titles;

    public ViewPagerAdapter(FragmentManager fm, String[] titles) {
        super( fm );
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment currentFragment = null;
        switch (position) {
            case 0 :

                currentFragment = NewsFeedFragment.getInstance(position);

                break;
            case 1 :
                currentFragment = FavoritesFragment.getInstance(position);

                break;
            case 2 :
                currentFragment = ArchiveFragment.getInstance(position);
                break;
        }

        return currentFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
