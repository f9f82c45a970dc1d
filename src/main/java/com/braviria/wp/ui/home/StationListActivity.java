/*
 * Hosts three station-list fragments, for today, tomorrow and a chosen date, in a ViewPager tied
 * to a TabLayout. The tab listener moves the pager and the pager's page listener moves the tab,
 * which keeps the two in step. Over EventBus the activity posts a refresh event when the third tab
 * is tapped again, and renames that tab when an event tagged StationListBaseFragment= arrives.
 */
package com.braviria.wp.ui.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;

import com.braviria.wp.R;
import com.braviria.wp.adapter.TabFragmentPagerAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.event.RefreshMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 工位列表
 */
public class StationListActivity extends BaseActivity {

    private String[] tabTitles = {"今天", "明天", "选择日期"};
    private ViewPager viewPager;
    private SparseArray<BaseFragment> fragments;
    private int nextIndex;
    private TabLayout tabLayout;
    private TabLayout.OnTabSelectedListener tabListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering before super.onCreate lets events reach this activity from the start;
        // onDestroy unregisters it before super.onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station_list);
        
        // The fragments must exist before initViews, which hands them to the pager adapter.
        initFragments();
        initViews();
    }

    private void initViews() {
        initToolbarOnBack("众创空间", (Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.a_station_list_scan_iv).setVisibility(View.INVISIBLE);
        viewPager = findViewById(R.id.a_station_list_viewPager);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // A limit of 2 keeps all three pages alive, so switching tabs does not recreate the
        // fragments.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);
        tabLayout = findViewById(R.id.a_station_list_tablayout);
        for (String tab : tabTitles) {
            TabLayout.Tab tabItem = tabLayout.newTab().setText(tab);
            tabLayout.addTab(tabItem);
        }
        tabListener = new TabLayout.OnTabSelectedListener() {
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
                // A second tap on the already selected date tab posts a refresh tagged
                // StationListActivity, even though no tab change happens.
                if (2 == tab.getPosition()) {
                    EventBus.getDefault().post(new RefreshMessageEvent("StationListActivity"));
                }
            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    private void initFragments() {
        if (fragments == null) {
            fragments = new SparseArray<>();
        }
        fragments.clear();
        // On the first call the keys are 0, 1 and 2, matching the tab positions.
        fragments.put(nextIndex++, new StationListTodayFragment());
        fragments.put(nextIndex++, new StationListTomorrowFragment());
        fragments.put(nextIndex++, new StationListSelectDateFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Only names starting with StationListBaseFragment= are handled. The text between the
        // first '=' and any next '=' becomes the third tab's title; for example,
        // StationListBaseFragment=abc gives abc.
        if (event.getRefreshName().startsWith("StationListBaseFragment=")) {
            String title = event.getRefreshName().split("=")[1];
            tabLayout.getTabAt(2).setText(title);
        }
    }

    @Override
    public void onDestroy() {
        tabLayout.removeOnTabSelectedListener(tabListener);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
