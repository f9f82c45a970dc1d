/*
 * Serves fragments from a SparseArray to a ViewPager, one page per entry, in ascending key order.
 * getItemId returns the key rather than the position, and FragmentPagerAdapter uses that id to
 * find a fragment it has already added. getItemPosition always answers POSITION_NONE, so after
 * notifyDataSetChanged the pager rebuilds every page from the current array.
 */
package com.braviria.wp.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.braviria.wp.base.BaseFragment;

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
    private SparseArray<BaseFragment> fragments;
    public TabFragmentPagerAdapter(FragmentManager fm, SparseArray<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        // SparseArray keeps its keys sorted, so page i is the fragment with the i-th smallest key,
        // not the fragment stored under key i.
        return fragments.valueAt(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter builds its fragment tag from this id. Using the key means a
        // fragment keeps its tag when pages before it are added or removed.
        return fragments.keyAt(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is reported as gone, so the pager destroys and re-instantiates all pages on
        // each data change instead of keeping old positions.
        return POSITION_NONE;
    }
}
