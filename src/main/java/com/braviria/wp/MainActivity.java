/*
 * Hosts the four main tabs. Fragments are built into a SparseArray keyed 0 to 3, handed to a
 * TabFragmentPagerAdapter on the ViewPager, and a tap in BottomLayout switches the pager to that
 * position. The activity registers with EventBus before it is created and unregisters on destroy.
 * It finishes itself when a RefreshMessageEvent names either of two other screens. initWindow
 * makes the status bar translucent from KitKat on.
 */
package com.braviria.wp;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.WindowManager;

import com.braviria.wp.adapter.TabFragmentPagerAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.ui.CircleFragment;
import com.braviria.wp.ui.HomeFragment;
import com.braviria.wp.ui.MeFragment;
import com.braviria.wp.ui.ServiceFragment;
import com.braviria.wp.widget.BottomLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private TabFragmentPagerAdapter pagerAdapter;
    /**
     * The next SparseArray key. It starts at 0 for each instance and initFragments runs once from
     * onCreate, so the keys are 0, 1, 2, 3, matching the pager positions.
     */
    private int fragmentIndex;
    private SparseArray<BaseFragment> fragments;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means events posted while the activity is being
        // created are already delivered here. onDestroy balances this call.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initFragments();
        initViewPager();
        initWindow();
    }

    protected void initWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        getWindow().setAttributes(lp);
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.a_main_viewPager);
        pagerAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // A limit of 3 with four pages keeps every tab alive once it has been created, so
        // switching tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(3);
        BottomLayout bottomLayout = findViewById(R.id.a_main_bottom_layout);
        bottomLayout.setOnItemClickListener(new BottomLayout.OnItemClickListener() {
            @Override
            public boolean onItemClick(int position, int lastPosition) {
                // BottomLayout positions are used directly as pager indexes, so the order of its
                // items must match the insertion order in initFragments.
                viewPager.setCurrentItem(position);
                return true;
            }
        });
    }

    private void initFragments() {
        if (fragments == null) {
            fragments = new SparseArray<>();
        }
        fragments.clear();
        fragments.put(fragmentIndex++, new HomeFragment());
        fragments.put(fragmentIndex++, new ServiceFragment());
        fragments.put(fragmentIndex++, new CircleFragment());
        fragments.put(fragmentIndex++, new MeFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Putting the constant first keeps a null refresh name from throwing. Each of the two
        // names closes this screen.
        if ("PasswordByPasswordActivity".equals(event.getRefreshName())) {
            finish();
        }
        if ("CodeSMSActivity".equals(event.getRefreshName())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        fragments.clear();
        super.onDestroy();
    }
}
