/*
 * Hosts the user's bookings in three swipeable pages, each a fragment that loads its own list with
 * a different status filter. onCreate builds the fragments first, because initTabs hands them to
 * the pager adapter. The tabs and the pager are then linked both ways: selecting a tab moves the
 * pager, and swiping the pager selects the tab. The tab listener is removed again in onDestroy.
 */
package com.braviria.wp.ui.service;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;

import com.braviria.wp.R;
import com.braviria.wp.adapter.TabFragmentPagerAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.base.BaseFragment;

public class ConferenceMeActivity extends BaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * Tab order must match the fragment keys 0, 1 and 2 set in initFragments: all, done,
     * cancelled.
     */
    private String[] tabTitles = new String[]{"全部", "已完成", "已取消"};
    private int fragmentKey;
    private SparseArray<BaseFragment> fragments;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_me);
        initFragments();
        initTabs();
    }

    private void initTabs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("我的预约", toolbar);
        
        viewPager = (ViewPager) findViewById(R.id.a_conference_me_viewPager);
        TabFragmentPagerAdapter tabFragmentPagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(),  fragments);
        viewPager.setAdapter(tabFragmentPagerAdapter);
        viewPager.setCurrentItem(0);
        // With three titles the limit is 2, so all three fragments stay alive and keep their
        // loaded lists when the user switches tabs.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);

        tabLayout = (TabLayout) findViewById(R.id.a_conference_me_tablayout);

        for (String title : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }

        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // A swipe of the pager selects the matching tab.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    private void initFragments() {
        if (fragments == null)
            fragments = new SparseArray<>();
        fragments.clear();

        // Keys come from fragmentKey, which starts at 0 and is not reset here, so the first call
        // on an instance stores keys 0, 1 and 2.
        fragments.put(fragmentKey++, new ConferenceMeAllFragment());
        fragments.put(fragmentKey++, new ConferenceMeDoneFragment());
        fragments.put(fragmentKey++, new ConferenceMeCancelFragment());
    }

    @Override
    public void onDestroy() {
        // Detaches the tab listener, which refers back to this activity's viewPager, before the
        // base teardown runs.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        super.onDestroy();
    }
}
