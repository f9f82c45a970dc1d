/*
 * Shows one car's parking records as a paged list and lets the user switch cars from a dropdown
 * under the title. Each time the activity comes to the front, loadCarList fetches the cars into
 * carList, which the popup's list adapter also reads, picks the first car if none is chosen yet,
 * and then calls onRefresh. onRefresh loads page 1 and rebuilds records, and onLoadMore appends
 * later pages, with pageNo and totalPages deciding whether more can be loaded. All three requests
 * call unSubscribe and then replace the one shared disposable field, so each request takes the
 * place of the one before it.
 */
package com.braviria.wp.ui.park;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.BindingListAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkRecordActivity extends BaseActivity implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    private PullLoadMoreRecyclerView recyclerView;
    private BaseRecyclerViewAdapter adapter;
    /**
     * Backing list for the recycler adapter: a type 0 entry for the first row, type 1 for each
     * later row, and a type 2 entry with no data as the last item after a successful refresh.
     */
    private List<AdapterTypeBean> records = new ArrayList<>();
    /**
     * Number of the next page to request. It is 1 before the first page arrives and one more than
     * the last page loaded after that.
     */
    private int pageNo = 1;
    private int pageSize = 10;
    /**
     * Page count reported by the server in "pages", compared with pageNo to switch load-more on or
     * off.
     */
    private int totalPages;
    /**
     * Stays null until the car list loads or the user picks a car, and is passed as-is to every
     * incoutQuery call.
     */
    private String carCode;
    /**
     * This same list object is handed to the popup's adapter, so it is changed in place with clear
     * and addAll and never reassigned.
     */
    private List<Map<String, Object>> carList = new ArrayList<>();

    private PopupWindow popupWindow;
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_park_record);
        initViews();
        initPopupWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the car list is refetched each time the
        // screen returns, and a car already chosen is kept.
        loadCarList();
    }

    // 获取车辆列表
    private void loadCarList() {
        unSubscribe();

        disposable = Network.create()
                .carmanageQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> stringObjectMap) {
                        List<Map<String, Object>> cars = ValueUtils.getValue(stringObjectMap.get("result"), new ArrayList<>());
                        // An empty car list changes nothing and starts no refresh, so the rows
                        // already shown stay.
                        if (cars.size() > 0) {
                            carList.clear();
                            carList.addAll(cars);
                            // Only the first successful load picks a car, which keeps a user's
                            // earlier choice across restarts.
                            if (StringUtils.isEmpty(carCode)) {
                                Map<String, Object> map = cars.get(0);
                                carCode = ValueUtils.getString(map.get("carCode"));
                                titleView.setText(carCode);
                            }
                            onRefresh();
                        }
                    }

                    @Override
                    public void onFail(Map<String, Object> returnMessage) {
                        super.onFail(returnMessage);
                        // A failed or erroring car query still refreshes the records, using
                        // whatever carCode is set, which may be null.
                        onRefresh();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onRefresh();
                    }
                });
    }

    private void initViews() {
        initToolbarOnBack("停车记录", (Toolbar) findViewById(R.id.toolbar));
        titleView = findViewById(R.id.title);
        titleView.setOnClickListener(this);

        recyclerView = findViewById(R.id.a_parking_record_recyclerView);
        recyclerView.setLinearLayout();
        adapter = new BaseRecyclerViewAdapter(this, records, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean bean, int position) {
            }
        }, R.layout.item_top_park_record, R.layout.item_content_park_record, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean bean, int position) {
                // The type 2 footer carries no data, so only types 0 and 1 are bound.
                if (bean.getType() == 0 || bean.getType() == 1) {
                    Map<String, Object> data = bean.getData();
                    holder.findTextView(R.id.i_park_record_name_tv).setText(ValueUtils.getString(data.get("parkName")));

                    TextView dateTv = holder.findTextView(R.id.i_park_record_date_tv);
                    String inDate = ValueUtils.getString(data.get("inTime"));
                    // Keeps only the date part: text before the first space, or else before the
                    // first 'T', or else the whole string unchanged.
                    if (inDate.contains(" ")){
                        inDate = inDate.split(" ")[0];
                    } else if (inDate.contains("T")){
                        inDate = inDate.split("T")[0];
                    }
                    dateTv.setText(inDate);

                    TextView durationTv = holder.findTextView(R.id.i_park_record_time_tv);
                    long durationSeconds = ValueUtils.getLong(data.get("duration"));
                    // Whole hours and leftover minutes, with seconds dropped. For example, 5430
                    // seconds gives 1 hour and (5430 - 3600) / 60 = 30 minutes.
                    long hours = durationSeconds / 60 / 60;
                    long minutes = (durationSeconds - (hours * 3600)) / 60;
                    durationTv.setText(ValueUtils.toDecimal(hours, 0) + "小时" + ValueUtils.toDecimal(minutes, 0) + "分钟");

                    TextView costTv = holder.findTextView(R.id.i_park_record_cost_tv);
                    // paidMoney is read as a float, divided by 100 and rounded half up to two
                    // places, so 1250 becomes 12.50.
                    costTv.setText("¥" + ValueUtils.toDecimal(new BigDecimal(ValueUtils.getFloat(data.get("paidMoney")).floatValue()).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP), 2));
                    holder.findView(R.id.i_park_record_cost_describe_tv).setVisibility(View.VISIBLE);

                    TextView addressTv = holder.findTextView(R.id.i_park_record_address_tv);
                    addressTv.setText(ValueUtils.getString(data.get("adress")));

                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(ParkRecordActivity.this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent)));

        // Pull-to-refresh calls onRefresh and reaching the end calls onLoadMore on this activity.
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void initPopupWindow() {
        // The popup spans the full screen width and is as tall as its list needs.
        int width = ScreenUtils.getScreenWidth(this);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        LinearLayout contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_popupwindow_layout_01, null, false);
        ListView listView = contentView.findViewById(R.id.root_listview);
        listView.setAdapter(new BindingListAdapter(carList, this, R.layout.item_popupwindow_warranty_type) {
            @Override
            public void bindView(CachedViewHolder holder, Object obj) {
                Map<String, Object> map = ValueUtils.getValue(obj, new HashMap<String, Object>());
                holder.findTextView(R.id.i_popupwindow_warranty_type_tv).setText(ValueUtils.getString(map.get("carCode")));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes straight into carList, the same list the adapter
                // draws from. Picking a car reloads its records from page 1 before the popup
                // closes.
                Map<String, Object> map = ValueUtils.getValue(carList.get(i), new HashMap<String, Object>());
                carCode = ValueUtils.getString(map.get("carCode"));
                titleView.setText(carCode);
                onRefresh();
                popupWindow.dismiss();
            }
        });


        // The popup is focusable, and with a background drawable set it closes when the user
        // touches outside it.
        popupWindow = new PopupWindow(contentView, width, height, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
                // Opens the car list directly below the title with no offset.
                popupWindow.showAsDropDown(titleView, 0, 0);
                popupWindow.update();
                break;
        }
    }

    @Override
    public void onRefresh() {
        unSubscribe();
        // A refresh always starts again from page 1, whatever was loaded before.
        pageNo = 1;

        disposable = Network.create()
                .incoutQuery(carCode, pageNo, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(ParkRecordActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> stringObjectMap) {
                        recyclerView.setPullLoadMoreCompleted();
                        records.clear();
                        // After page 1, pageNo becomes 2. With "pages" at 3, 2 <= 3 leaves
                        // load-more on. With "pages" at 1 it is switched off.
                        pageNo++;
                         Map<String, Object> resultMap = ValueUtils.getValue(stringObjectMap.get("result"), new HashMap<String, Object>());
                         totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        recyclerView.setHasMore(pageNo <= totalPages);

                        List<Map<String, Object>> rows = ValueUtils.getValue(resultMap.get("list"), new ArrayList<>());
                        for (int i = 0; i < rows.size(); i++) {
                            // The first row of page 1 gets type 0 so it can use a different layout
                            // from the rest.
                            if (i == 0) {
                                AdapterTypeBean bean = new AdapterTypeBean();
                                bean.setType(0);
                                bean.setData(rows.get(i));
                                records.add(bean);
                            } else {
                                AdapterTypeBean bean = new AdapterTypeBean();
                                bean.setType(1);
                                bean.setData(rows.get(i));
                                records.add(bean);
                            }
                        }
                        // The footer is added even when the page has no rows, so an empty result
                        // still leaves one entry in records.
                        AdapterTypeBean bean = new AdapterTypeBean();
                        bean.setType(2);
                        records.add(bean);
                        adapter.notifyDataSetChanged();
                        // Because the list is rebuilt, the view goes back to the top rather than
                        // keeping an old scroll position.
                        recyclerView.scrollToTop();
                    }

                    @Override
                    public void onFail(Map<String, Object> returnMessage) {
                        // A failed refresh empties the list, footer row included, so load-more is
                        // turned off until a refresh succeeds. A thrown error only ends the pull
                        // state and keeps the old rows.
                        super.onFail(returnMessage);
                        recyclerView.setPullLoadMoreCompleted();
                        recyclerView.setHasMore(false);
                        records.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    @Override
    public void onLoadMore() {
        unSubscribe();

        // Requests the page pageNo points to, without resetting it, so it follows on from the last
        // page loaded.
        disposable = Network.create()
                .incoutQuery(carCode, pageNo, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(ParkRecordActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> stringObjectMap) {
                        recyclerView.setPullLoadMoreCompleted();
                       Map<String, Object> resultMap = ValueUtils.getValue(stringObjectMap.get("result"), new HashMap<String, Object>());
                       totalPages = ValueUtils.getInt(resultMap.get("pages"));
                        List<Map<String, Object>> list = ValueUtils.getValue(resultMap.get("list"), new ArrayList<>());

                        // An empty page leaves pageNo and the has-more flag unchanged and only
                        // shows a short toast.
                        if (list.size() != 0) {
                            pageNo++;
                            // With "pages" at 3, loading page 3 moves pageNo to 4, and 4 <= 3 is
                            // false, so load-more stops.
                            recyclerView.setHasMore(pageNo <= totalPages);

                               // Relies on the last entry being the type 2 footer that a successful
                               // onRefresh always appends. It is taken off so the new rows go before it,
                               // then put back at the end.
                               AdapterTypeBean last = records.remove(records.size() - 1);
                              for (Map<String, Object> map : list) {
                                  AdapterTypeBean bean = new AdapterTypeBean();
                                 bean.setType(1);
                                  bean.setData(map);
                                 records.add(bean);
                            }
                              records.add(last);
                             adapter.notifyDataSetChanged();
                        } else {
                             toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFail(Map<String, Object> returnMessage) {
                        super.onFail(returnMessage);
                        // On failure, pageNo and records are unchanged, so the next load-more asks
                        // for the same page again.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A thrown error only ends the loading indicator, and the page stays
                        // pending for the next attempt.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }
}
