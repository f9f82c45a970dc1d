/*
 * Bookings tab with no status filter; it sets statusFilter to null before each refresh and
 * load-more in ConferenceMeBaseFragment.
 */
package com.braviria.wp.ui.service;

public class ConferenceMeAllFragment extends ConferenceMeBaseFragment {
    /**
     * 下拉 刷新
     */
    @Override
    public void onRefresh() {
        statusFilter = null;
        super.onRefresh();
    }

    /**
     * 上拉 加载更多
     */
    @Override
    public void onLoadMore() {
        statusFilter = null;
        super.onLoadMore();
    }
}
