/*
 * Bookings tab that requests status 3, the rows shown with the gray cancel icon, on every refresh
 * and load-more.
 */
package com.braviria.wp.ui.service;

public class ConferenceMeCancelFragment extends ConferenceMeBaseFragment {
    /**
     * 下拉 刷新
     */
    @Override
    public void onRefresh() {
        statusFilter = 3;
        super.onRefresh();
    }

    /**
     * 上拉 加载更多
     */
    @Override
    public void onLoadMore() {
        statusFilter = 3;
        super.onLoadMore();
    }
}
