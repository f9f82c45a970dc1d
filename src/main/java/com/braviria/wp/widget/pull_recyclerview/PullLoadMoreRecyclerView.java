/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and relays pull-down refreshes and end-of-list
 * requests to one PullLoadMoreListener. Loading state is held in isLoadMore plus the swipe
 * layout's own refreshing flag, and the caller ends both with setPullLoadMoreCompleted.
 * RecyclerViewOnScroll asks canLoadMore before calling loadMore, so a load-more does not start
 * while another one or a refresh is running.
 */
package com.braviria.wp.widget.pull_recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A RecyclerView inside a SwipeRefreshLayout: pulling down calls onRefresh, and
 * RecyclerViewOnScroll calls onLoadMore at the end of the list while hasMore holds.
 */
public class PullLoadMoreRecyclerView extends FrameLayout {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PullLoadMoreListener listener;
    /**
     * Starts true, so reaching the end keeps loading until the caller passes false to setHasMore.
     */
    private boolean hasMore = true;
    /**
     * Set by loadMore and cleared only by setPullLoadMoreCompleted.
     */
    private boolean isLoadMore = false;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The swipe layout shows its spinner on its own, and it stays until
        // setPullLoadMoreCompleted, even when no listener is set.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
    }

    /**
     * RecyclerViewOnScroll acts only on a LinearLayoutManager or a subclass, so load-more needs
     * such a manager.
     */
    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        recyclerView.addItemDecoration(decor);
    }

    /**
     * Load-more fires only if the caller passes a RecyclerViewOnScroll for this view here.
     */
    public void addOnScrollListener(RecyclerView.OnScrollListener scrollListener) {
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void setOnPullLoadMoreListener(PullLoadMoreListener listener) {
        this.listener = listener;
    }

    /** Ends both the pull-refresh and the load-more state. */
    public void setPullLoadMoreCompleted() {
        // One call clears both flags, because refresh and load-more share this completion.
        isLoadMore = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    boolean canLoadMore() {
        // Returns false while a refresh spins, so this path never starts a load-more during a
        // refresh.
        return hasMore && !isLoadMore && !swipeRefreshLayout.isRefreshing();
    }

    void loadMore() {
        if (listener != null) {
            // isLoadMore is set only when a listener exists. Without one it stays false, and every
            // later scroll to the end tries again.
            isLoadMore = true;
            listener.onLoadMore();
        }
    }

    public interface PullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }
}
