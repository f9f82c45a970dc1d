/*
 * Displays invoice history entries in a RecyclerView. onCreate builds the views and adapter first,
 * then loadData fills the shared items list and asks the adapter to redraw. The list holds ten
 * placeholder rows of type 0 and one row of type 1. bindItem shows the history type label on type
 * 0 rows and hides their selection icon, so the item layout that InvoiceListActivity uses for
 * picking rows reads here as a plain history row. onDestroy detaches the divider and scroll
 * listener that initViews attached.
 */
package com.braviria.wp.ui.invoice;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发票历史
 */
public class InvoiceHistoryActivity extends BaseActivity {

	public List<AdapterTypeBean> items = new ArrayList<>();
	public BaseRecyclerViewAdapter adapter;
	private RecycleViewDivider itemDivider;
	private RecyclerView recyclerView;
	private RecyclerView.OnScrollListener scrollListener;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_history);
		initViews();
		// Must follow initViews, because loadData calls notifyDataSetChanged on the adapter
		// created there.
		loadData();
	}

	/**
	 * Clears items first, so calling it again replaces the rows rather than appending to them;
	 * each type 0 row gets its own map with select set to false, while the type 1 row is given no
	 * map.
	 */
	private void loadData() {
		items.clear();
		for (int i = 0; i < 10; i++) {
			AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
			adapterTypeBean.setType(0);
			Map<String, Object> rowData = new HashMap<>();
			rowData.put("select", false);
			adapterTypeBean.setData(rowData);
			items.add(adapterTypeBean);
		}
		AdapterTypeBean typeBean = new AdapterTypeBean();
		typeBean.setType(1);
		items.add(typeBean);
		adapter.notifyDataSetChanged();
	}

	private void initViews() {
		initToolbarOnBack("发票历史", (Toolbar) findViewById(R.id.toolbar));

		recyclerView = (RecyclerView) findViewById(R.id.a_invoice_history_recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new BaseRecyclerViewAdapter(this, items, new BaseRecyclerViewAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View itemView, AdapterTypeBean item, int position) {
			}
		}, R.layout.item_content_invoice, R.layout.item_bottom_no_more) {
			@Override
			public void bindItem(ViewHolder viewHolder, AdapterTypeBean item, final int position) {
				// Type 1 rows are left as inflated; only type 0 rows have their label and icon
				// visibility adjusted.
				if (item.getType() == 0) {
					TextView tv = viewHolder.findTextView(R.id.i_invoice_content_history_type_tv);
					ImageView selectIv = viewHolder.findImageView(R.id.i_invoice_content_bg_select_iv);
					tv.setVisibility(View.VISIBLE);
					selectIv.setVisibility(View.GONE);
				}
			}
		};
		recyclerView.setAdapter(adapter);
		itemDivider = new RecycleViewDivider(InvoiceHistoryActivity.this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
		recyclerView.addItemDecoration(itemDivider);

		scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public void onDestroy() {
		// Each removal is skipped when its field is null, which only happens if initViews did not
		// assign it.
		if (itemDivider != null) {
			recyclerView.removeItemDecoration(itemDivider);
		}
		if (scrollListener != null) {
			recyclerView.removeOnScrollListener(scrollListener);
		}
		super.onDestroy();
	}
}
