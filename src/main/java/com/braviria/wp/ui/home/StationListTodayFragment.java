package com.braviria.wp.ui.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StationListTodayFragment extends StationListBaseFragment {
    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The date is recomputed on every request, so a list left open past midnight moves on to
        // the new today.
        Calendar startDate = Calendar.getInstance();
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startDate.getTime());
        super.onRefresh();
    }

    @Override
    public void onLoadMore() {
        Calendar startDate = Calendar.getInstance();
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startDate.getTime());
        super.onLoadMore();
    }

}
