/*
 * A variant whose day comes from the date picker: the first lazy load opens the picker instead of
 * fetching, and the list loads only once a day is chosen. EventBus registration follows the view's
 * lifetime. It is made in onCreateView and removed in onDestroyView, which also closes the picker.
 */
package com.braviria.wp.ui.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braviria.wp.event.RefreshMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StationListSelectDateFragment extends StationListBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        timePicker.show();
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // An event named StationListActivity reopens the picker so another day can be chosen.
        if ("StationListActivity".equals(event.getRefreshName())) {
            timePicker.show();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        if (timePicker != null) {
            timePicker.dismiss();
        }
        super.onDestroyView();
    }
}
