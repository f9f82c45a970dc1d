/*
 * Scroll listener that calls PullLoadMoreRecyclerView.loadMore once the last adapter item is
 * visible and canLoadMore allows it.
 */
package com.braviria.wp.widget.pull_recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls the list's load-more once its last item is visible, while it has more and nothing loads.
 */
public class RecyclerViewOnScroll extends RecyclerView.OnScrollListener {

    private PullLoadMoreRecyclerView pullLoadMoreRecyclerView;

    public RecyclerViewOnScroll(PullLoadMoreRecyclerView pullLoadMoreRecyclerView) {
        this.pullLoadMoreRecyclerView = pullLoadMoreRecyclerView;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // findLastVisibleItemPosition exists only on LinearLayoutManager, so other managers never
        // trigger a load.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int count = layoutManager.getItemCount();
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // count > 0 matters because on an empty list last is -1 (NO_POSITION), which equals count
        // - 1. With 20 items, last 19 triggers a load.
        if (count > 0 && last == count - 1 && pullLoadMoreRecyclerView.canLoadMore()) {
            pullLoadMoreRecyclerView.loadMore();
        }
    }
}
