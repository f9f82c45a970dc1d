/*
 * Shared list of the user's room bookings for the three tabs, with pull-to-refresh, paged
 * load-more and cancellation of an open booking. Subclasses only set statusFilter in their
 * onRefresh and onLoadMore overrides before calling these methods. Because lazyLoad and
 * cancelOrder call onRefresh on the object, they also pick up the subclass's filter. onRefresh
 * restarts at page 1 and rebuilds orderItems with a trailing footer row, while onLoadMore inserts
 * the next page in front of that footer. The three requests share one disposable, and each calls
 * unSubscribe before replacing it.
 */
package com.braviria.wp.ui.service;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.WarnDialogView;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConferenceMeBaseFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    private PullLoadMoreRecyclerView recyclerView;
    public BaseRecyclerViewAdapter adapter;
    public List<AdapterTypeBean> orderItems = new ArrayList<AdapterTypeBean>();
    /**
     * The next page number to request; onRefresh resets it to 1, and it advances after each
     * successful page that has rows.
     */
    protected int pageNum = 1;//当前页数
    protected int pageSize = 10;//页面展示记录条数
    /**
     * The page count reported by the server, compared with pageNum to decide whether load-more
     * stays enabled.
     */
    protected int totalPages;//总页数
    /**
     * The status sent with every list request; subclasses set it, and the all tab sets it to null.
     */
    protected Integer statusFilter = null;//状态筛选

    private WarnDialogView cancelDialog;
    /**
     * The uuid of the row whose cancel button was tapped last; the dialog's confirm button reads
     * it.
     */
    private String selectedUuid;

    @Override
    protected void lazyLoad() {
        // Dispatches to the subclass's onRefresh, so the first load already uses that tab's
        // filter.
        onRefresh();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_conference_me_base;
    }

    @Override
    protected void initView(View contentView) {
        // The dialog is built before any row can be bound, because the row click handler shows it.
        initCancelDialog();

        recyclerView = (PullLoadMoreRecyclerView) contentView.findViewById(R.id.f_conference_me_recyclerView);
        recyclerView.setLinearLayout();

        adapter = new BaseRecyclerViewAdapter(_mActivity, orderItems, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int position) {
                //无跳转
            }
        }, R.layout.item_content_conference_me, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean item, int position) {
                // Only type 0 rows are bound; the type 1 footer has no data.
                if (item.getType() == 0) {
                    final Map<String, Object> data = item.getData();
                    TextView orderTypeTv = holder.findTextView(R.id.i_content_conference_me_type_tv);
                    orderTypeTv.setText(ValueUtils.getString(data.get("typeName")));
                    ImageView typeIconIv = holder.findImageView(R.id.i_content_conference_me_type_iv);
                    View btnLayout = holder.findView(R.id.i_content_conference_me_btn_layout);
                    TextView orderBtnTv = holder.findTextView(R.id.i_content_conference_me_btn_tv);

                    // Status picks which controls the row shows. Status 1 shows the cancel button
                    // and hides the icon, and 2 hides both. Status 3 and 5 hide the button and
                    // show the gray cancel or orange done icon. Any other value matches no case
                    // and leaves both views as the layout or a previously bound row left them.
                    final int status = ValueUtils.getInt(data.get("status"));
                    switch (status) {
                        case 1:
                            btnLayout.setVisibility(View.VISIBLE);
                            orderBtnTv.setText("取消预约");
                            typeIconIv.setVisibility(View.GONE);
                            break;
                        case 2:
                            btnLayout.setVisibility(View.GONE);
                            typeIconIv.setVisibility(View.GONE);
                            break;
                        case 3:
                            btnLayout.setVisibility(View.GONE);
                            typeIconIv.setVisibility(View.VISIBLE);
                            typeIconIv.setImageResource(R.mipmap.ic_gray_cancel);
                            break;
                        case 5:
                            btnLayout.setVisibility(View.GONE);
                            typeIconIv.setVisibility(View.VISIBLE);
                            typeIconIv.setImageResource(R.mipmap.ic_orange_done);
                            break;
                    }

                    // A new listener is set on each bind, so it captures this row's data and
                    // status, not those of the row the view showed before.
                    btnLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recorded on every tap, but only status 1 opens the dialog, and only
                            // status 1 makes this button visible.
                            selectedUuid = ValueUtils.getString(data.get("uuid"));
                            switch (status) {
                                case 1:
                                    //取消预约
                                    cancelDialog.show();
                                    break;
                            }
                        }
                    });

                    TextView nameTv = holder.findTextView(R.id.i_content_conference_me_name_tv);
                    nameTv.setText(ValueUtils.getString(data.get("boardroomName")));

                    TextView timeTv = holder.findTextView(R.id.i_content_conference_me_time_tv);
                    timeTv.setText(ValueUtils.getString(data.get("timets")));
                }
            }
        };
        recyclerView.setAdapter(adapter);

        RecycleViewDivider itemDecoration = new RecycleViewDivider(_mActivity, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

    }

    private void initCancelDialog() {
        View view = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_warn, null);

        TextView titleTv = (TextView) view.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = (TextView) view.findViewById(R.id.dialog_warn_content_tv);
        TextView confirmTv = (TextView) view.findViewById(R.id.dialog_warn_confirm_tv);
        TextView cancelTv = (TextView) view.findViewById(R.id.dialog_warn_cancel_tv);

        titleTv.setText("提示");
        contentTv.setText("你确定要取消预约吗？");
        confirmTv.setText("确定");
        cancelTv.setText("取消");

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
                // Uses selectedUuid as set by the most recent row tap.
                cancelOrder(selectedUuid);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog.dismiss();
            }
        });

        cancelDialog = new WarnDialogView(_mActivity, view, true, true);
    }

    private void cancelOrder(String uuid) {
        // Shares disposable with the list loads, so a cancel started during a load replaces that
        // load's subscription.
        unSubscribe();
        disposable = Network.create().cancelBoardroomOrder(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        // Shows the server's msg, then reloads from page 1 through the subclass's
                        // onRefresh, so the tab keeps its filter.
                        ConferenceMeBaseFragment.this.toastGo(ValueUtils.getString(result.get("msg")), Toast.LENGTH_SHORT);
                        ConferenceMeBaseFragment.this.onRefresh();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Stops any pull indicator still running, since this call may have
                        // replaced a load that would have stopped it.
                        recyclerView.setPullLoadMoreCompleted();
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * 下拉 刷新
     */
    @Override
    public void onRefresh() {
        unSubscribe();
        // Always requests page 1; on success pageNum is advanced to 2, so the next load-more asks
        // for the second page.
        pageNum = 1;
        disposable = Network.create().boardroomOrderList(pageNum, pageSize, statusFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        recyclerView.setPullLoadMoreCompleted();
                        orderItems.clear();

                        // Worked example with pages 3: pageNum becomes 2 and hasMore is true. Two
                        // later load-more calls take pageNum to 3 and then 4, and the second one
                        // turns hasMore off. With pages 1 or 0, hasMore is off right after the
                        // refresh.
                        pageNum++;
                        Map<String, Object> page = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(page.get("pages"));
                        recyclerView.setHasMore(pageNum <= totalPages);

                        List<Map<String, Object>> list = ValueUtils.getValue(page.get("list"), new ArrayList<Map<String, Object>>());
                        for (Map<String, Object> data : list) {
                            AdapterTypeBean bean = new AdapterTypeBean();
                            bean.setType(0);
                            bean.setData(data);
                            orderItems.add(bean);
                        }

                        // The footer is always last, which onLoadMore relies on when it removes
                        // and re-adds the final row.
                        AdapterTypeBean bean = new AdapterTypeBean();
                        bean.setType(1);
                        orderItems.add(bean);

                        adapter.notifyDataSetChanged();
                        // Scrolls back to the top so a refreshed list starts at its first row.
                        recyclerView.scrollToTop();
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        recyclerView.setPullLoadMoreCompleted();
                        // On failure the rows are dropped with no footer, so load-more is turned
                        // off until a refresh succeeds.
                        recyclerView.setHasMore(false);
                        orderItems.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network error only the pull indicator is stopped; the current rows
                        // and hasMore stay as they were.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    /**
     * 上拉 加载更多
     */
    @Override
    public void onLoadMore() {
        unSubscribe();
        // Uses pageNum unchanged, which is the page after the last one loaded.
        disposable = Network.create().boardroomOrderList(pageNum, pageSize, statusFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        recyclerView.setPullLoadMoreCompleted();

                        Map<String, Object> page = ValueUtils.getValue(result.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(page.get("pages"));

                        List<Map<String, Object>> list = ValueUtils.getValue(page.get("list"), new ArrayList<Map<String, Object>>());
                        // An empty page leaves pageNum and hasMore as they are and only shows a
                        // toast.
                        if (list.size() != 0) {
                            pageNum++;
                            recyclerView.setHasMore(pageNum <= totalPages);

                            // orderItems ends with the footer added by a successful refresh; after
                            // a failed one load-more is off.
                            AdapterTypeBean footerNoMore = orderItems.remove(orderItems.size() - 1);//取出底部的项

                            for (Map<String, Object> data : list) {
                                AdapterTypeBean bean = new AdapterTypeBean();
                                bean.setType(0);
                                bean.setData(data);
                                orderItems.add(bean);
                            }

                            // Example: 10 rows plus the footer, followed by a page of 10 rows,
                            // gives 20 rows with the footer at index 20.
                            orderItems.add(footerNoMore);//重新加上，让其保持在底部

                            adapter.notifyDataSetChanged();
                        } else {
                            toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        // A failed page keeps the loaded rows and pageNum, so the next load-more
                        // asks for the same page again.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error is handled the same way: only the indicator stops, and
                        // pageNum stays unchanged for a retry.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }
}
