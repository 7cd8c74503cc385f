/*
 * Supplies one fragment per bottom-navigation item to a view pager, with the page count taken from
 * the length of the item list.
 */
package com.pelmerel.robocarpoli;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public final class PagerAdapter extends FragmentPagerAdapter {
    @Override
    public int getCount() {
        return BottomNavigation.INSTANCE.getItems().length;
    }

    @Override
    public Fragment getItem(int position) {
        // The item id at this position picks the page: the search, downloads and shop ids map to
        // their own fragments, and any other id gets the front page. Each call builds a new
        // fragment, and a position outside the item array throws ArrayIndexOutOfBoundsException.
        int item = BottomNavigation.INSTANCE.getItems()[position];
        int id = R.id.action_search;

        if (item == id) {
            return SearchFragment.Companion.newInstance();
        } else {
            id = R.id.action_downloads;

            if (item == id) {
                return DownloadsFragment.Companion.newInstance();
            } else {
                id = R.id.action_shop;
                return item == id ? ShopFragment.Companion.newInstance() : FrontpageFragment.Companion.newInstance();
            }
        }
    }

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
