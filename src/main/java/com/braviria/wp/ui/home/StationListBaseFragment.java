/*
 * Shows a paged list of stations for one day, fetched with Network.listStation and held in items
 * as type 0 station rows followed by a single type 1 footer row. onRefresh requests page 1 and
 * rebuilds items from scratch. onLoadMore requests the page in pageIndex and splices its rows in
 * before the footer, so it depends on an earlier successful refresh. The day comes from the shared
 * date field, which either the date picker sets (and then refreshes) or a subclass fills before
 * calling the super methods. Tapping a row opens StationDetailsActivity with that date and the
 * row's uuid.
 */
package com.braviria.wp.ui.home;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.pull_recyclerview.PullLoadMoreRecyclerView;
import com.braviria.wp.widget.pull_recyclerview.RecyclerViewOnScroll;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class StationListBaseFragment extends BaseFragment implements PullLoadMoreRecyclerView.PullLoadMoreListener {
    /**
     * Day in yyyy-MM-dd form, sent with every list request and passed to the details screen; it
     * stays null until the picker or a subclass sets it.
     */
    protected String date;
    protected PullLoadMoreRecyclerView recyclerView;
    protected BaseRecyclerViewAdapter adapter;
    /**
     * The adapter is built on this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    protected List<AdapterTypeBean> items = new ArrayList<>();
    private int screenWidth;

    /**
     * Next page to request, starting at 1; onRefresh resets it to 1, and each successful refresh
     * or load-more that returns rows advances it by one.
     */
    protected int pageIndex = 1;
    protected int pageSize = 10;
    /**
     * Page count from the last response, compared with pageIndex to decide whether load-more stays
     * enabled.
     */
    private int totalPages;
    protected TimePickerView timePicker;

    @Override
    protected void initView(View view) {
        screenWidth = ScreenUtils.getScreenWidth(_mActivity);
        initTimePicker();
        recyclerView = view.findViewById(R.id.f_station_list_recyclerView);
        recyclerView.setLinearLayout();
        adapter = new BaseRecyclerViewAdapter(_mActivity, items
                , new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean data, int position) {
                // Only station rows react to clicks; the footer row (type 1) carries no data and
                // is ignored.
                if (data.getType() == 0) {
                    Map<String, Object> map = data.getData();
                    Intent intent = new Intent(_mActivity, StationDetailsActivity.class);
                    intent.putExtra("date",StationListBaseFragment.this.date);
                    intent.putExtra("uuid", ValueUtils.getString(map.get("uuid")));
                    startActivity(intent);
                }

            }
        }, R.layout.item_content_station, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean data, int position) {
                // Only station rows are bound: price is shown with two decimals, and remainCount
                // with none plus a suffix saying that many workstations can be booked.
                if (data.getType() == 0) {
                    Map<String, Object> map = data.getData();
                    ImageView stationIv = holder.findImageView(R.id.i_station_content_iv);
                    holder.findView(R.id.i_station_content_btn_layout);
                    Glide.with(_mActivity).load(map.get("imageUrl")).into(stationIv);
                    holder.findTextView(R.id.i_content_station_name_tv).setText(ValueUtils.getString(map.get("name")));
                    holder.findTextView(R.id.i_content_station_price_tv).setText(ValueUtils.toDecimal(map.get("price"), 2));
                    holder.findTextView(R.id.i_content_station_address_tv).setText(ValueUtils.getString(map.get("address")));
                    holder.findTextView(R.id.i_content_station_number_tv).setText(ValueUtils.toDecimal(map.get("remainCount"), 0) + " 个工位可预订");

                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(
                _mActivity, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent)));
        // The fragment itself is the pull listener, so the widget calls onRefresh and onLoadMore,
        // and any subclass override of them runs.
        recyclerView.setOnPullLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerViewOnScroll(recyclerView) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });


    }

    /**
     * Builds a year-month-day picker preset to today that tapping outside does not close; its
     * change listener keeps the choice within today plus six days.
     */
    private void initTimePicker() {
        timePicker = new TimePickerBuilder(_mActivity, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // Stores the chosen day, posts it on EventBus, then reloads; onRefresh is
                // dispatched virtually, so a subclass override runs here.
                StationListBaseFragment.this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                EventBus.getDefault().post(
                        new RefreshMessageEvent("StationListBaseFragment="+StationListBaseFragment.this.date)
                );
                StationListBaseFragment.this.onRefresh();
            }
        })
                .setTitleText("选择日期")
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        // Allowed offsets from today are 0 to 6 days, seven days in all; anything
                        // outside snaps the wheel back to today with a toast. For example,
                        // choosing today plus 7 gives 7 > 6 and resets.
                        if (daysBetween(Calendar.getInstance().getTime(), date) < 0) {
                            timePicker.setDate(Calendar.getInstance());
                            Toast.makeText(_mActivity, "所选时间必须在7天内", Toast.LENGTH_SHORT).show();
                        } else if (daysBetween(Calendar.getInstance().getTime(), date) > 6) {
                            timePicker.setDate(Calendar.getInstance());
                            Toast.makeText(_mActivity, "所选时间必须在7天内", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setTitleColor(Color.parseColor("#333333"))
                .setType(new boolean[]{true, true, true, false, false, false})
                .setDate(Calendar.getInstance())
                .setOutSideCancelable(false)
                .build();
    }

    /**
     * 精确比较两个date的差值，返回date2与date1相差的天数
     *
     * @param date1 日期对象1
     * @param date2 日期对象2
     * @return 返回date2与date1相差的天数，date1的年份大于date2时返回-1
     */
    public static int daysBetween(Date date1, Date date2) {
        // Compares calendar days only: DAY_OF_YEAR drops the time of day, so two moments on the
        // same day give 0.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        // A date1 in a later year returns -1 whatever the real gap is, which still counts as
        // negative for the picker check.
        if (year1 > year2) {
            return -1;
        } else if (year1 != year2) // 不同年
        {
            int daySum = 0;
            // Adds the full length of each year from year1 up to but not including year2, using
            // the Gregorian leap rule, then adjusts by the two day-of-year values. For example,
            // day 364 of a 365-day year against day 2 of the next year gives 365 + 2 - 364 = 3.
            for (int i = year1; i < year2; i++) {
                // 闰年
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
                    daySum += 366;
                } else {
                    daySum += 365;
                }
            }
            return daySum + day2 - day1;
        } else // 同年
        {
            return day2 - day1;
        }
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_station_list_base;
    }

    /**
     * Left empty so each subclass decides whether the first load is a fetch or a date prompt.
     */
    @Override
    protected void lazyLoad() {

    }

    @Override
    public void onRefresh() {
        // unSubscribe runs before disposable is reassigned, so only the newest request is kept in
        // that field.
        unSubscribe();
        pageIndex = 1;
        disposable = Network.create()
                .listStation(pageIndex, pageSize, date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        recyclerView.setPullLoadMoreCompleted();
                        items.clear();
                        // pageIndex becomes 2, the page load-more will ask for next. For example,
                        // pages = 3 leaves hasMore true now, and it turns false once two
                        // load-mores have moved pageIndex to 4.
                        pageIndex++;
                        // result and list are read through getValue with empty containers as
                        // defaults, so the code below never works on a null map or list.
                        Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<>());
                        totalPages = ValueUtils.getInt(result.get("pages"));
                        recyclerView.setHasMore(pageIndex <= totalPages);
                        List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<>());
                        for (Map<String, Object> map : list) {
                            AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                            adapterTypeBean.setType(0);
                            adapterTypeBean.setData(map);
                            items.add(adapterTypeBean);
                        }
                        // The footer is appended even when there are no rows, and onLoadMore
                        // relies on it being the last item.
                        AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                        adapterTypeBean.setType(1);
                        items.add(adapterTypeBean);
                        adapter.notifyDataSetChanged();
                        // Goes back to the first row because the whole list was replaced.
                        recyclerView.scrollToTop();
                    }

                    @Override
                    public void onFail(Map<String, Object> data) {
                        super.onFail(data);
                        recyclerView.setPullLoadMoreCompleted();
                        // A failed refresh empties the list entirely, with no footer, unlike a
                        // successful empty result, so load-more stays off until a refresh succeeds.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        recyclerView.setHasMore(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors only end the loading state; the shown rows and the hasMore flag
                        // are left as they were.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }

    @Override
    public void onLoadMore() {
        unSubscribe();
        // Requests the page held in pageIndex without resetting it, for whatever day date holds at
        // this moment.
        disposable = Network.create()
                .listStation(pageIndex, pageSize, date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        recyclerView.setPullLoadMoreCompleted();
                        Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<>());
                        totalPages = ValueUtils.getInt(result.get("pages"));
                        List<Map<String, Object>> list = ValueUtils.getValue(result.get("list"), new ArrayList<>());
                        // An empty page shows a toast and returns without advancing pageIndex or
                        // changing hasMore, so the next load-more asks for the same page.
                        if (list.size() == 0) {
                            StationListBaseFragment.this.toastGo("没有更多数据了", Toast.LENGTH_SHORT);
                            return;
                        } else {
                            pageIndex++;
                            recyclerView.setHasMore(pageIndex <= totalPages);
                            // Takes the footer off, appends the new rows, then puts the footer
                            // back so it stays last; this needs items to end with the footer from
                            // a successful refresh.
                            AdapterTypeBean footer = items.remove(items.size() - 1);
                            for (Map<String, Object> map : list) {
                                AdapterTypeBean row = new AdapterTypeBean();
                                row.setType(0);
                                row.setData(map);
                                items.add(row);
                            }
                            items.add(footer);
                            adapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onFail(Map<String, Object> data) {
                        super.onFail(data);
                        // Failure leaves items and pageIndex untouched, so the next load-more asks
                        // for the same page again.
                        recyclerView.setPullLoadMoreCompleted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        recyclerView.setPullLoadMoreCompleted();
                    }
                });
    }
}
