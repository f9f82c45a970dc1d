/*
 * Shows the user's property repair requests as a paged, pull-to-refresh list and lets a request
 * that is still only submitted be cancelled. onStart calls onRefresh, which loads page 1 and
 * rebuilds warrantyList as type 0 rows followed by one type 1 footer entry. onLoadMore adds later
 * pages just before that footer, and pageIndex holds the number of the next page to ask for. In
 * each row the status sets the label and its color; only status 1 shows a remove button, which
 * opens the confirm dialog. Confirming calls cancelFault, which shows the server's message and
 * then refreshes. All three requests store their subscription in the shared disposable field from
 * BaseActivity, each calling unSubscribe first.
 */
package com.braviria.wp.ui.service;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.StringUtils;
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

/**
 * 物业报修列表
 */
public class WarrantyActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener {

    /**
     * Backing list handed to the adapter: type 0 entries carry one repair record's map from the
     * server, and a single type 1 entry with no data is kept last as the footer.
     */
    protected List<AdapterTypeBean> warrantyList = new ArrayList<>();
    protected BaseRecyclerViewAdapter adapter;
    protected PullLoadMoreRecyclerView recyclerView;
    /**
     * One-based number of the next page to request; onRefresh resets it to 1 and each successful
     * page that holds rows moves it up by one.
     */
    protected int pageIndex = 1;
    protected int pageSize = 10;
    /**
     * Page count from the most recent response; it is compared with pageIndex to decide whether
     * load-more stays on.
     */
    private int totalPages;
    private WarnDialogView warnDialog;
    /**
     * Set by a row's remove button just before the dialog opens, and read by the dialog's confirm
     * button, so it always names the row whose button was pressed last.
     */
    private String selectedUuid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warranty);
        initViews();
        initDialog();
    }

    /**
     * Because loading is started here, not in onCreate, the list is fetched again from page 1
     * every time the screen becomes visible, including on return from WarrantySubmitActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onRefresh();
    }

    private void initViews() {
        initToolbarOnBack("物业报修", (Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.a_warranty_btn_tv).setOnClickListener(this);
        recyclerView = (PullLoadMoreRecyclerView) findViewById(R.id.a_warranty_recyclerView);
        recyclerView.setLinearLayout();
        // The anonymous adapter is built with the two item layouts, item_content_warranty and
        // item_bottom_no_more; the item click listener does nothing, so taps act only through the
        // remove button.
        adapter = new BaseRecyclerViewAdapter(this, warrantyList, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean data, int position) {
            }
        }, R.layout.item_content_warranty, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean warranty, int position) {
                // Only type 0 entries are filled in here; the type 1 footer entry has no data map
                // and gets no binding.
                switch (warranty.getType()) {
                    case 0:
                        Map<String, Object> map = warranty.getData();
                        TextView messageTypeTv = holder.findTextView(R.id.i_content_warranty_message_type_tv),
                                removeBtnTv = holder.findTextView(R.id.i_content_warranty_remove_btn_tv),
                                warrantyTitleTv = holder.findTextView(R.id.i_content_warranty_title_tv),
                                warrantyTimeTv = holder.findTextView(R.id.i_content_warranty_time_tv),
                                warrantyContentTv = holder.findTextView(R.id.i_content_warranty_content_tv);
                        ImageView picIv1 = holder.findImageView(R.id.i_content_warranty_pic_iv1),
                                picIv2 = holder.findImageView(R.id.i_content_warranty_pic_iv2),
                                picIv3 = holder.findImageView(R.id.i_content_warranty_pic_iv3);

                        warrantyTitleTv.setText(ValueUtils.getString(map.get("title")));
                        warrantyTimeTv.setText("报修时间：" + ValueUtils.getString(map.get("utime")));
                        warrantyContentTv.setText(ValueUtils.getString(map.get("comment")));

                        // Status sets the label text and color. Only status 1 makes the remove
                        // button visible; statuses 2, 3, 4 and 6 hide it with INVISIBLE, which
                        // keeps its space in the layout.
                        switch (ValueUtils.getInt(map.get("status"))) {
                            case 1:
                                removeBtnTv.setVisibility(View.VISIBLE);
                                messageTypeTv.setText("已提交");
                                messageTypeTv.setTextColor(Color.parseColor("#42C263"));
                                break;
                            case 2:
                                removeBtnTv.setVisibility(View.INVISIBLE);
                                messageTypeTv.setText("受理中");
                                messageTypeTv.setTextColor(Color.parseColor("#42C263"));
                                break;
                            case 3:
                                removeBtnTv.setVisibility(View.INVISIBLE);
                                messageTypeTv.setText("已解决");
                                messageTypeTv.setTextColor(Color.parseColor("#3296FA"));
                                break;
                            case 4:
                                removeBtnTv.setVisibility(View.INVISIBLE);
                                messageTypeTv.setText("不予解决");
                                messageTypeTv.setTextColor(Color.parseColor("#ff4141"));
                                break;
                            case 6:
                                removeBtnTv.setVisibility(View.INVISIBLE);
                                messageTypeTv.setText("已取消");
                                messageTypeTv.setTextColor(Color.parseColor("#aaaaaa"));
                                break;
                        }

                        // imgUrl is a comma-separated list. Only the first three entries are
                        // loaded into the three image views, and blank entries are skipped. A
                        // missing value gives a single empty entry, so no image is loaded. The
                        // views are cleared first, so a reused holder shows no earlier row's images.
                        Glide.with(WarrantyActivity.this).clear(picIv1);
                        Glide.with(WarrantyActivity.this).clear(picIv2);
                        Glide.with(WarrantyActivity.this).clear(picIv3);
                        String[] imgArr = ValueUtils.getString(map.get("imgUrl")).split(",");
                        for (int i = 0; i < imgArr.length; i++) {
                            if (!StringUtils.isEmpty(imgArr[i])) {
                                switch (i) {
                                    case 0:
                                        Glide.with(WarrantyActivity.this)
                                                .load(imgArr[i])
                                                .into(picIv1);
                                        break;
                                    case 1:
                                        Glide.with(WarrantyActivity.this)
                                                .load(imgArr[i])
                                                .into(picIv2);
                                        break;
                                    case 2:
                                        Glide.with(WarrantyActivity.this)
                                                .load(imgArr[i])
                                                .into(picIv3);
                                        break;
                                }
                            }
                        }

                        // A new listener is set on every bind, and it captures this row's map, so
                        // a recycled holder always cancels the row it is showing now.
                        removeBtnTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedUuid = ValueUtils.getString(map.get("uuid"));
                                warnDialog.show();
                            }
                        });
                        break;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(this, RecyclerView.VERTICAL, 0,
                getResources().getColor(R.color.transparent)));
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Builds the confirm dialog once from dialog_warn and wires its two buttons; warnDialog is
     * assigned at the end, and that is safe because the listeners only read it after a click.
     */
    private void initDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        TextView titleTv = (TextView) view.findViewById(R.id.dialog_warn_title_tv),
                contentTv = (TextView) view.findViewById(R.id.dialog_warn_content_tv),
                confirmTv = (TextView) view.findViewById(R.id.dialog_warn_confirm_tv),
                cancelTv = (TextView) view.findViewById(R.id.dialog_warn_cancel_tv);

        titleTv.setText("提示");
        contentTv.setText("你确定要取消报修吗？");
        confirmTv.setText("确定");
        cancelTv.setText("取消");

        // The dialog is dismissed before the request starts; the uuid comes from selectedUuid as
        // it stands at the moment of the click.
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
                cancelFault(selectedUuid);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
            }
        });

        warnDialog = new WarnDialogView(this, view, true, true);
    }

    /**
     * Handles clicks on views registered with this activity as listener; here only the submit
     * button, which opens WarrantySubmitActivity. The new request appears when onStart refreshes
     * on return.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_warranty_btn_tv:
                startActivity(new Intent(this, WarrantySubmitActivity.class));
                break;
        }
    }

    /**
     * 取消报修
     *
     * @param uuid uuid
     */
    private void cancelFault(String uuid) {
        unSubscribe();
        disposable = Network.create().cancelFault(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // On success the server's msg text is shown, and onRefresh then reloads
                        // from page 1, so the cancelled row shows its new status.
                        toastGo(ValueUtils.getString(map.get("msg")), Toast.LENGTH_SHORT);
                        onRefresh();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    // Any stream error, whatever its cause, gives the same short network-timeout
                    // toast; the list is left as it was.
                    public void onError(Throwable e) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Starting a refresh replaces any request held in disposable and begins again at page 1,
        // so a load-more still in flight no longer owns the field.
        unSubscribe();
        pageIndex = 1;
        disposable = Network.create().faultList(pageIndex, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The pull indicator is stopped first on every outcome: success, onFail
                        // and stream error.
                        recyclerView.setPullLoadMoreCompleted();
                        warrantyList.clear();
                        // After page 1 loads, pageIndex becomes 2. For example, with pages = 3, 2
                        // <= 3 keeps load-more on; with pages = 1, 2 <= 1 turns it off, and that
                        // also holds when pages is missing or 0.
                        pageIndex++;
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        recyclerView.setHasMore(pageIndex <= totalPages);
                        List<Map<String, Object>> rows = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
                        for (Map<String, Object> item : rows) {
                            AdapterTypeBean typeBean = new AdapterTypeBean();
                            typeBean.setType(0);
                            typeBean.setData(item);
                            warrantyList.add(typeBean);
                        }

                        // The footer entry is added even when the page has no rows, so after a
                        // successful refresh the list is never empty and onLoadMore can take its
                        // last entry off.
                        AdapterTypeBean typeBean = new AdapterTypeBean();
                        typeBean.setType(1);
                        warrantyList.add(typeBean);

                        adapter.notifyDataSetChanged();
                        // A refresh rebuilds the whole list, so the view jumps back to the top
                        // rather than keeping the old scroll position.
                        recyclerView.scrollToTop();
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        recyclerView.setPullLoadMoreCompleted();
                        // On a failed refresh the list is left fully empty, with no footer entry,
                        // so load-more is turned off until a refresh succeeds.
                        recyclerView.setHasMore(false);
                        warrantyList.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    // A stream error only stops the pull indicator, so the rows from the last
                    // successful load stay on screen, unlike onFail, which clears them.
                    public void onError(Throwable e) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    /**
     * Requests the page named by pageIndex and, on success, puts its rows just before the footer.
     * Example with pages = 3: after a refresh it asks for page 2 and moves pageIndex to 3 (3 <= 3,
     * still more), then asks for page 3 and moves it to 4 (4 <= 3, no more).
     */
    @Override
    public void onLoadMore() {
        unSubscribe();
        disposable = Network.create().faultList(pageIndex, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        // totalPages is updated from every reply, even an empty one, but hasMore
                        // is only recomputed when rows came back.
                        totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        List<Map<String, Object>> rows = ValueUtils.getValue(resultMap.get("list"), new ArrayList<Map<String, Object>>());
                        // An empty page leaves pageIndex and hasMore as they were and only shows a
                        // no-more-data toast, so the next load-more asks for the same page again.
                        if (rows.size() != 0) {
                            pageIndex++;
                            recyclerView.setHasMore(pageIndex <= totalPages);
                            // The last entry is the type 1 footer that a successful onRefresh
                            // appends; after a failed one load-more is off. The footer is taken
                            // off, the new page is added, and the footer is put back so it stays
                            // last.
                            AdapterTypeBean footView = warrantyList.remove(warrantyList.size() - 1);
                            for (Map<String, Object> item : rows) {
                                AdapterTypeBean typeBean = new AdapterTypeBean();
                                typeBean.setType(0);
                                typeBean.setData(item);
                                warrantyList.add(typeBean);
                            }
                            warrantyList.add(footView);
                            // notifyDataSetChanged is used instead of a range insert, so every
                            // visible row is bound again; the scroll position is kept, unlike
                            // onRefresh.
                            adapter.notifyDataSetChanged();
                        } else {
                            toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                        }
                    }

                    // A failed page only stops the indicator; the rows already loaded and
                    // pageIndex stay as they were, so the same page can be asked for again.
                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    // As in onRefresh, a stream error during load-more only stops the indicator
                    // and keeps the list and pageIndex unchanged.
                    public void onError(Throwable e) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }
}
