/*
 * Bookings tab that requests status 5, the rows shown with the orange done icon, on every refresh
 * and load-more.
 */
package com.braviria.wp.ui.service;

public class ConferenceMeDoneFragment extends ConferenceMeBaseFragment {
    /**
     * 下拉 刷新
     */
    @Override
    public void onRefresh() {
        statusFilter = 5;
        super.onRefresh();
    }

    /**
     * 上拉 加载更多
     */
    @Override
    public void onLoadMore() {
        statusFilter = 5;
        super.onLoadMore();
    }
}
