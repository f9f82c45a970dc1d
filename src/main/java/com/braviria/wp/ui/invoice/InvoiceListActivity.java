/*
 * Lets the user pick invoice rows from a list and then go on to issue an invoice or view the
 * history. initViews wires the buttons and builds an adapter whose bindItem draws each row's
 * selection icon from a select flag in the row's map. loadData then fills the list with ten
 * unselected placeholder rows and one type 1 row. Row clicks and the select-all icon both write
 * those flags and keep the next button in step: it is clickable exactly when at least one row is
 * selected. onClick also opens the history and details screens.
 */
package com.braviria.wp.ui.invoice;

import android.content.Intent;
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
import com.braviria.wp.utils.ValueUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发票列表
 */
public class InvoiceListActivity extends BaseActivity {

	public List<AdapterTypeBean> items = new ArrayList<>();
	public BaseRecyclerViewAdapter adapter;
	private RecycleViewDivider itemDivider;
	private RecyclerView recyclerView;
	private RecyclerView.OnScrollListener scrollListener;
	private TextView nextButton;
	/**
	 * Set true only by the select-all icon. Unselecting any row or taking the clear-all branch
	 * resets it, while selecting every row one by one leaves it false.
	 */
	private boolean allSelected = false;// 是否全部选中
	private ImageView selectAllIcon;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_list);
		initViews();
		loadData();
	}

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
		initToolbarOnBack("开具发票", (Toolbar) findViewById(R.id.toolbar));

		findViewById(R.id.a_invoice_list_history).setOnClickListener(this);
		nextButton = (TextView) findViewById(R.id.a_invoice_list_next_tv);
		nextButton.setOnClickListener(this);
		// Comes after setOnClickListener because that call makes the view clickable again; the
		// button starts disabled since loadData marks every row unselected.
		nextButton.setClickable(false);
		selectAllIcon = (ImageView) findViewById(R.id.a_lnvoice_list_select_all_iv);
		selectAllIcon.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.a_invoice_list_recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// 初始化View数据
		adapter = new BaseRecyclerViewAdapter(this, items, new BaseRecyclerViewAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View itemView, AdapterTypeBean item, int position) {
			}
		}, R.layout.item_content_invoice, R.layout.item_bottom_no_more) {
			@Override
			public void bindItem(ViewHolder viewHolder, AdapterTypeBean item, final int position) {
				if (item.getType() == 0) {
					TextView tv = viewHolder.findTextView(R.id.i_invoice_content_history_type_tv);
					final ImageView selectIv = viewHolder.findImageView(R.id.i_invoice_content_bg_select_iv);
					selectIv.setVisibility(View.VISIBLE);
					tv.setVisibility(View.GONE);
					// The map is read through the position captured at bind time, and the click
					// listener below uses the same position, so it acts on the row this holder was
					// last bound to.
					Map<String, Object> rowData = items.get(position).getData();
					boolean selectFlag = ValueUtils.getBoolean(rowData.get("select"));
					selectIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Map<String, Object> clickedRow = items.get(position).getData();
							boolean wasSelected = ValueUtils.getBoolean(clickedRow.get("select"));
							if (wasSelected) {// 已选，取消
								if (allSelected) {
									selectAllIcon.setImageResource(R.mipmap.ic_select_gray_disable);
									allSelected = false;
								}
								selectIv.setImageResource(R.mipmap.ic_select_gray_disable);
							} else {// 未选，选中
								selectIv.setImageResource(R.mipmap.ic_select_orange_enable);
							}

							// wasSelected still holds the value from before this flip, so the check
							// below sees whether the row was just unselected.
							clickedRow.put("select", !wasSelected);

							// Unselecting may leave other rows selected, so the button is first
							// disabled and then re-enabled if any type 0 row still has select
							// true. For example, with rows 2 and 5 selected, unselecting row 5
							// finds row 2 and keeps the button enabled, while unselecting the last
							// selected row leaves it disabled. Selecting a row always enables the
							// button without a scan.
							if (wasSelected) {// 判断是否可以下一步操作
								nextButton.setClickable(false);
								nextButton.setBackgroundResource(R.mipmap.btn_next_bg_gray_220x73);
								for (AdapterTypeBean bean : items) {
									if (bean.getType() == 0) {
										boolean select = ValueUtils.getBoolean(bean.getData().get("select"));
										if (select) {
											nextButton.setClickable(true);
											nextButton.setBackgroundResource(R.mipmap.btn_next_bg_blue_220x73);
											break;
										}
									}
								}
							} else {
								nextButton.setClickable(true);
								nextButton.setBackgroundResource(R.mipmap.btn_next_bg_blue_220x73);
							}

						}
					});
					// Redraws the icon from the stored flag on every bind, which is how select-all
					// changes reach the rows after notifyDataSetChanged.
					if (selectFlag) {
						selectIv.setImageResource(R.mipmap.ic_select_orange_enable);
					} else {
						selectIv.setImageResource(R.mipmap.ic_select_gray_disable);
					}
				}
			}
		};
		recyclerView.setAdapter(adapter);
		itemDivider = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
		recyclerView.addItemDecoration(itemDivider);

		scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		};
		recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.a_invoice_list_history:
			startActivity(new Intent(this, InvoiceHistoryActivity.class));
			break;
		case R.id.a_invoice_list_next_tv:
			startActivity(new Intent(this, InvoiceDetailsActivity.class));
			break;
		// Toggles every type 0 row and skips the type 1 row, to which loadData gives no map. The
		// adapter rebinds so each icon follows its new flag, and then the select-all icon,
		// allSelected and the next button are set to match.
		case R.id.a_lnvoice_list_select_all_iv:
			if (allSelected) {// 全选->全清
				for (AdapterTypeBean bean : items) {
					if (bean.getType() == 0) {
						bean.getData().put("select", false);
						adapter.notifyDataSetChanged();
					}
				}
				selectAllIcon.setImageResource(R.mipmap.ic_select_gray_disable);
				allSelected = false;
				nextButton.setClickable(false);
				nextButton.setBackgroundResource(R.mipmap.btn_next_bg_gray_220x73);
			} else {// 全清->全选
				for (AdapterTypeBean bean : items) {
					if (bean.getType() == 0) {
						bean.getData().put("select", true);
						adapter.notifyDataSetChanged();
					}
				}
				selectAllIcon.setImageResource(R.mipmap.ic_select_orange_enable);
				allSelected = true;
				nextButton.setClickable(true);
				nextButton.setBackgroundResource(R.mipmap.btn_next_bg_blue_220x73);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Removal is skipped for any field that initViews never assigned.
		if (itemDivider != null) {
			recyclerView.removeItemDecoration(itemDivider);
		}
		if (scrollListener != null) {
			recyclerView.removeOnScrollListener(scrollListener);
		}
		super.onDestroy();
	}
}
