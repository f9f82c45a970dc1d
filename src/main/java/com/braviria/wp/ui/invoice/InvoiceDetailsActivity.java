/*
 * Shows two pairs of either-or choices for issuing an invoice, a document type and a title type,
 * and records which option of each pair is chosen. initViews looks up the views once and sends
 * their clicks to onClick. onClick stores 1 or 2 in the matching field and restyles both views of
 * the pair, so the chosen one gets the orange resource and the other the gray one.
 */
package com.braviria.wp.ui.invoice;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;

/**
 * 发票详情
 */
public class InvoiceDetailsActivity extends BaseActivity {

	/**
	 * Cached by initViews so onClick can restyle both views of a pair on each click; onClick
	 * dereferences them, so initViews must run before any click arrives.
	 */
	private TextView typeTv1View, typeTv2View;// 票据类型
	private ImageView titleType1Icon, titleType2Icon;// 抬头类型

	/**
	 * Each holds 1 or 2 for the chosen option of its pair; only onClick changes them, and both
	 * start at 1 before any click.
	 */
	private int selectedType = 1;
	private int selectedTitleType = 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_details);
		initViews();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		initToolbarOnBack("开具发票", (Toolbar) findViewById(R.id.toolbar));

		typeTv1View = (TextView) findViewById(R.id.a_invoice_details_type_tv1);
		typeTv2View = (TextView) findViewById(R.id.a_invoice_details_type_tv2);
		typeTv1View.setOnClickListener(this);
		typeTv2View.setOnClickListener(this);

		// The whole row layout takes the click while only its icon is kept for restyling, so a tap
		// anywhere on the row switches the title type.
		findViewById(R.id.a_invoice_details_title_type_layout1).setOnClickListener(this);
		findViewById(R.id.a_invoice_details_title_type_layout2).setOnClickListener(this);
		titleType1Icon = (ImageView) findViewById(R.id.a_invoice_details_title_type_iv1);
		titleType2Icon = (ImageView) findViewById(R.id.a_invoice_details_title_type_iv2);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.a_invoice_details_title_type_layout1:
			selectedTitleType = 1;
			titleType1Icon.setImageResource(R.mipmap.ic_select_orange_enable_1);
			titleType2Icon.setImageResource(R.mipmap.ic_select_gray_disable_1);
			break;
		case R.id.a_invoice_details_title_type_layout2:
			selectedTitleType = 2;
			titleType2Icon.setImageResource(R.mipmap.ic_select_orange_enable_1);
			titleType1Icon.setImageResource(R.mipmap.ic_select_gray_disable_1);
			break;
		case R.id.a_invoice_details_type_tv1:
			selectedType = 1;
			typeTv1View.setBackgroundResource(R.mipmap.btn_orange_320x90);
			typeTv2View.setBackgroundResource(R.mipmap.btn_gray_320x90);
			typeTv1View.setTextColor(Color.parseColor("#ffff511a"));
			typeTv2View.setTextColor(Color.parseColor("#454545"));
			break;
		case R.id.a_invoice_details_type_tv2:
			selectedType = 2;
			typeTv2View.setBackgroundResource(R.mipmap.btn_orange_320x90);
			typeTv1View.setBackgroundResource(R.mipmap.btn_gray_320x90);
			typeTv2View.setTextColor(Color.parseColor("#ffff511a"));
			typeTv1View.setTextColor(Color.parseColor("#454545"));
			break;
		}
	}

}
