/*
 * Serves ViewPager2 pages from the list passed in at construction. The page count is the list
 * size, and each position returns the list's fragment at that index, so the list order is the tab
 * order.
 */
package com.dratavik;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of WlwxMain's ViewPager2: the fragments it builds, in tab order.
 */
public class MyFragmentAdapter extends FragmentStateAdapter {
    private final List<Fragment> mFragments;

    public MyFragmentAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List<Fragment> fragments) {
        super(fragmentManager, lifecycle);
        mFragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the same instance the list holds on every call rather than building a new one.
        return mFragments.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragments.size();
    }
}
