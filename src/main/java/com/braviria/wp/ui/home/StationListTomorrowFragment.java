/*
 * A variant fixed to tomorrow: it fetches on the first lazy load. Both onRefresh and onLoadMore
 * recompute date as today plus one before the base request, so the day follows the device clock at
 * each call.
 */
package com.braviria.wp.ui.home;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StationListTomorrowFragment extends StationListBaseFragment {
    @Override
    protected void lazyLoad() {
        super.lazyLoad();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        Calendar startDate = Calendar.getInstance();
        // Calendar.add carries over month and year ends, so the last day of a month yields the
        // first of the next.
        startDate.add(Calendar.DATE, 1);
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startDate.getTime());
        super.onRefresh();
    }

    @Override
    public void onLoadMore() {
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, 1);
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(startDate.getTime());
        super.onLoadMore();
    }

}
