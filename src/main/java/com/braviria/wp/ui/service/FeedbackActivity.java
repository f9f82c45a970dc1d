/*
 * Feedback screen with a button that opens FeedbackSubmitActivity and a list whose rows bind
 * nothing. initView must run before clearItems, because clearItems notifies the adapter that
 * initView creates. Nothing ever adds to items, so the list shows no rows. The divider and scroll
 * listener kept in fields are removed from the RecyclerView in onDestroy.
 */
package com.braviria.wp.ui.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    public BaseRecyclerViewAdapter adapter;
    public List<AdapterTypeBean> items = new ArrayList<AdapterTypeBean>();
    private RecycleViewDivider itemDecoration;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        // Runs after initView because adapter is null until initView assigns it.
        clearItems();
    }

    public void clearItems() {
        // Emptying items and notifying the adapter is the only change this screen makes to the
        // list content.
        items.clear();

        adapter.notifyDataSetChanged();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("意见反馈", toolbar);

        findViewById(R.id.a_feedback_btn_tv).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.a_feedback_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new BaseRecyclerViewAdapter(this, items, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int position) {
                //无跳转
            }
        }, R.layout.item_content_feedback) {
            // Nothing is bound, so any row would show item_content_feedback with its layout
            // defaults.
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean item, int position) {
            }
        };
        recyclerView.setAdapter(adapter);

        itemDecoration = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(itemDecoration);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.a_feedback_btn_tv:
                startActivity(new Intent(this, FeedbackSubmitActivity.class));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the decoration and the listener added in initView, each only if it was created.
        if (itemDecoration != null)
            recyclerView.removeItemDecoration(itemDecoration);
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);

        super.onDestroy();
    }
}
