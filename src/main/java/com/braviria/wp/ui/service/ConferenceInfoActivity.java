/*
 * Lets a user book one meeting room for one day: a horizontal strip of 24 hourly cells shows which
 * half-hours are already booked (grey) and which fall in the user's chosen range (dark), and a
 * form submits the booking. Changing the day (date picker, previous or next arrow) rewrites `date`
 * and calls loadOccupiedSlots, which fetches that day's bookings into occupiedSlots, repaints the
 * cells, rechecks any chosen range and then chains to loadParkName. The start and end option
 * pickers set startTime and endTime and, once both are set, run isTimeConflict and markSlots. The
 * submit click validates the form and calls submitOrder, whose success dialog opens the booking
 * list and finishes this screen.
 */
package com.braviria.wp.ui.service;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on BaseActivity for disposable, unSubscribe, toastGo, initToolbarOnBack,
 * initBaseDialogView and baseDialog, and is itself the click listener passed as `this` to every
 * setOnClickListener call below, so all taps arrive in onClick. All network calls share the one
 * disposable field, and each calls unSubscribe on it before storing its own request.
 */
public class ConferenceInfoActivity extends BaseActivity {
    private TextView parkNameTv; // 园区名称
    private TextView startStatusTv, endTimeStatusTv; // 开始时间, 结束时间状态
    private ImageView startStatusIv, endStatusIv;     // 开始时间, 结束时间状态图标
    private TextView dateTv, startTimeTv, endTimeTv, typeTv; // 日期, 开始时间, 结束时间, 类型
    private EditText nameEt, phoneEt; // 姓名, 手机号
    private RecyclerView recyclerView;
    public BaseRecyclerViewAdapter adapter;
    private RecycleViewDivider divider;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Set when a time picker is confirmed with both times chosen, and again when a day's occupied
     * ranges arrive. Submit refuses while it is true.
     */
    private boolean hasConflict = false; // 默认时间段可以使用
    /**
     * One entry per hour, and the index is the hour. Each data map holds a "time" label and four
     * flags: times0-/times0+ for the user's range and times1-/times1+ for booked ranges. The "+"
     * half of cell h stands for h:00-h:30 and the "-" half stands for (h-1):30-h:00. The adapter
     * is built on this same list, so markSlots edits the maps in place and then notifies the
     * adapter.
     */
    public List<AdapterTypeBean> slots  = new ArrayList<>();  // 全天24小时的时间数组
    /**
     * Filled only by loadOccupiedSlots with "HH:mm-HH:mm" strings, one for each booking of the
     * shown day. isTimeConflict sorts it in place.
     */
    private List<String> occupiedSlots = new ArrayList<>(); // 已经占用的会议室时间段数组

    private PopupWindow typePopup;
    private List<String> typeList;

    private TimePickerView datePicker;
    private OptionsPickerView startTimePicker, endTimePicker;

    private String conferenceUuid; // 会议室唯一编号
    private String date;      // 当前选择年月日
    private String conferenceName;  // 会议室名字
    /**
     * Until a picker is confirmed, these hold the same placeholder text that is shown in the time
     * TextViews. Code throughout compares them with these exact literals to mean "not chosen yet",
     * so the literals must stay identical everywhere.
     */
    private String startTime = "开始时间";
    private String endTime = "结束时间";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        conferenceUuid = intent.getStringExtra("uuid");
        conferenceName = intent.getStringExtra("name");
        setContentView(R.layout.activity_conference_info); //加载布局
        // Must come before initViews, because the adapter is built on slots, and before
        // initTypePopup, which lists typeList.
        initSlots(); // 初始化时间数组
        initViews(); // 初始化控件
        // Sets `date` to today before onStart runs, so the first loadOccupiedSlots has a day to
        // query. It also writes dateTv, so it must follow initViews.
        initDatePicker(); // 初始化日期选择器
        initTimePickers(); // 初始化时间选择
        initTypePopup();  // 初始化类型选择下拉
        // The dialog is shown only by submitOrder on success. Closing it in any way opens the
        // booking list and ends this screen.
        initBaseDialogView("提示", "提交成功", null, null, null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { // 预约成功对话框关闭后, 跳转到我的预约并结束当前Activity
                Intent intent = new Intent(ConferenceInfoActivity.this, ConferenceMeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initSlots() {
        slots.clear(); // 清空时间段
        // Every cell starts as type 0, the only type bindItem draws, with all four flags false, so
        // a cell with nothing marked shows a hollow circle and two white halves.
        for (int i = 0; i < 24; i++) { // 初始化整数时间, 分为半黑, 半白,全黑
            AdapterTypeBean slot = new AdapterTypeBean();
            slot.setType(0);
            Map<String, Object> data = new HashMap<>();
            // The label is the hour index formatted by ValueUtils.toDecimal, followed by ":00".
            data.put("time", ValueUtils.toDecimal(i, 0) + ":00");
            data.put("times0-", false);
            data.put("times0+", false);
            data.put("times1-", false);
            data.put("times1+", false);
            slot.setData(data);
            slots.add(slot);
        }

        typeList = new ArrayList<>(); //  预定会议类型
        typeList.add("办公会议");
        // onClick sends type 1 when the shown text equals the first entry and type 2 for anything
        // else, so the code mapping depends on this text.
        typeList.add("商务活动");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible again, for example after returning from
        // another screen, so the bookings shown are refetched for the current `date`.
        loadOccupiedSlots();
    }

    // 获取会议室按日期查询所有占用的时间段
    private void loadOccupiedSlots() {
        unSubscribe();
        disposable = Network.create().hlistPro(conferenceUuid, date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // A missing "result" or "havList" falls back to an empty map or list, so
                        // the day is drawn with no grey halves.
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        List<Map<String, Object>> havList = ValueUtils.getValue(result.get("havList"), new ArrayList<Map<String, Object>>());
                        occupiedSlots.clear();
                        for (Map<String, Object> data : havList) {
                            // For a begin value of the form "<date> 09:00:00", the text after the
                            // space splits into "09", "00", "00", and the first two parts give
                            // "09:00". An entry without a space or colon throws inside this try
                            // and is skipped, and the other entries are still used.
                            try { // 会议开始结束时间段
                                String begin = ValueUtils.getString(data.get("begin")); // 日期与时间以空格分隔
                                String end = ValueUtils.getString(data.get("end"));
                                String[] startTimes = begin.split(" ")[1].split(":"); //  截取时间并分割
                                String[] endTimes = end.split(" ")[1].split(":");  //  截取时间并分割
                                String times = startTimes[0] + ":" + startTimes[1] + "-" + endTimes[0] + ":" + endTimes[1]; //  09:00-09:40
                                occupiedSlots.add(times);  // 获取已经被占用的会议室时间段装载到队列中
                            } catch (Exception ignored) {}
                        }
                        // Passing false clears only the times1 flags before marking, so the
                        // previous day's grey halves disappear while the user's dark halves stay.
                        markSlots(occupiedSlots, false); //  标记占用时间段
                        // A range picked before a date change is checked again against this day's
                        // bookings, so the status rows and hasConflict follow the shown day.
                        if (!startTime.equals("开始时间") && !endTime.equals("结束时间")) {
                            hasConflict = isTimeConflict(startTime + "-" + endTime, occupiedSlots);
                            String status = hasConflict ? "该时间段会议冲突" : "该时间段可使用";
                            int color = Color.parseColor(hasConflict ? "#FF4141" : "#42C263");
                            startStatusIv.setImageResource(hasConflict ? R.mipmap.ic_red_error : R.mipmap.ic_green_true);
                            endStatusIv.setImageResource(hasConflict ? R.mipmap.ic_red_error : R.mipmap.ic_green_true);
                            startStatusTv.setText(status);
                            startStatusTv.setTextColor(color);
                            endTimeStatusTv.setText(status);
                            endTimeStatusTv.setTextColor(color);
                        }
                        // Chained here rather than started in parallel, because loadParkName calls
                        // unSubscribe and replaces disposable, which holds this finished request.
                        loadParkName(); // 加载园区名称
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every error from the bookings request, of any kind, shows the same
                        // timeout toast, and the previous cells and occupiedSlots are left
                        // unchanged.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void loadParkName() {
        unSubscribe();
        disposable = Network.create().getparkName()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        String parkName= ValueUtils.getString(result.get("parkName"));
                        parkNameTv.setText(parkName);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {}
                });
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbarOnBack("会议室预约", toolbar);
        parkNameTv = findViewById(R.id.a_conference_info_name_tv);//园区名称
        // The submit button; its checks and request are in onClick.
        findViewById(R.id.a_conference_info_btn).setOnClickListener(this); // 提交按钮
        startStatusIv = findViewById(R.id.a_conference_info_start_time_iv); // 开始时间状态图标
        startStatusTv = findViewById(R.id.a_conference_info_start_time_tv2); // 开始时间状态
        endStatusIv = findViewById(R.id.a_conference_info_end_time_iv); //  结束时间状态图标
        endTimeStatusTv = findViewById(R.id.a_conference_info_end_time_tv2); //  结束时间状态

        dateTv = findViewById(R.id.a_conference_info_date_tv); // 预订日期
        dateTv.setOnClickListener(this);

        startTimeTv = findViewById(R.id.a_conference_info_start_time_tv); // 开始时间
        startTimeTv.setOnClickListener(this);

        endTimeTv = findViewById(R.id.a_conference_info_end_time_tv); // 结束时间
        endTimeTv.setOnClickListener(this);

        typeTv = findViewById(R.id.a_conference_info_type_tv); // 会议类型
        typeTv.setOnClickListener(this);
        typeTv.setText("办公会议");

        nameEt = findViewById(R.id.a_conference_info_name_et); //  预定人姓名
        phoneEt = findViewById(R.id.a_conference_info_hone_et); //  预定人手机号码

        // The previous-day and next-day arrows move `date` by one day through previousDay and
        // nextDay.
        findViewById(R.id.a_conference_info_back_date_iv).setOnClickListener(this); // 加载前一天已经预定好的会议室数据;
        findViewById(R.id.a_conference_info_go_date_iv).setOnClickListener(this); // 加载后一天已经预定好的会议室数据;
        // 初始化时间列表的实例并设置布局管理器
        recyclerView = findViewById(R.id.a_conference_info_recyclerView); // 会议室时间表
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // The 24 hour cells scroll sideways in one row.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL); //设置横向滑动
        recyclerView.setLayoutManager(manager);
        //适配器
        adapter = new BaseRecyclerViewAdapter(this, slots, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean typeBean, int position) {

            }
        }, R.layout.item_content_conference_info) {
            @Override
            public void bindItem(BaseRecyclerViewAdapter.ViewHolder holder, AdapterTypeBean item, int position) {
                // Views are recycled, so each branch below sets both halves and the circle
                // explicitly; a half left untouched would keep the colours of the cell drawn there
                // before. The user's range is painted first and booked halves second, so a booked
                // half turns grey even if the user's range covers it, and the centre shows the
                // booked icon when either half is booked.
                if (item.getType() == 0) {
                    Map<String, Object> slotData = item.getData();
                    holder.findTextView(R.id.i_content_conference_info_time_tv).setText(ValueUtils.getString(slotData.get("time")));
                    View leftView = holder.findView(R.id.i_content_conference_info_left_view);
                    View rightView = holder.findView(R.id.i_content_conference_info_right_view);
                    ImageView centerView = holder.findImageView(R.id.i_content_conference_info_circle_iv);

                    boolean userLeft = ValueUtils.getBoolean(slotData.get("times0-"));
                    boolean userRight = ValueUtils.getBoolean(slotData.get("times0+"));
                    boolean occupiedLeft = ValueUtils.getBoolean(slotData.get("times1-"));
                    boolean occupiedRight = ValueUtils.getBoolean(slotData.get("times1+"));

                    if (userLeft || userRight) { // 全黑
                        centerView.setImageResource(R.drawable.shap_ic_solid_circle);
                        // 左
                        if (userLeft) {
                            leftView.setBackgroundResource(R.color.iconColor5);
                        } else {
                            leftView.setBackgroundResource(R.color.white);
                        }
                        // 右
                        if (userRight) {
                            rightView.setBackgroundResource(R.color.iconColor5);
                        } else {
                            rightView.setBackgroundResource(R.color.white);
                        }
                    } else {
                        // 中圆半透明
                        centerView.setImageResource(R.drawable.shap_ic_hollow_circle);
                        leftView.setBackgroundResource(R.color.white);
                        rightView.setBackgroundResource(R.color.white);
                    }
                    if (occupiedLeft || occupiedRight) { // 半黑半半透
                        centerView.setImageResource(R.drawable.shap_ic_solid_circle2);
                        // 左
                        if (occupiedLeft) {
                            leftView.setBackgroundColor(Color.parseColor("#99999999"));
                        } else if (!userLeft) {
                            leftView.setBackgroundResource(R.color.white);
                        }
                        // 右
                        if (occupiedRight) {
                            rightView.setBackgroundColor(Color.parseColor("#99999999"));
                        } else if (!userRight) {
                            rightView.setBackgroundResource(R.color.white);
                        }
                    }else {
                        // No half is booked here, so only the halves outside the user's range are
                        // set to white again, and the circle stays hollow when nothing is marked
                        // at all.
                        if (!userLeft && !userRight) {
                            // 中圆半透明
                            centerView.setImageResource(R.drawable.shap_ic_hollow_circle);
                        }else {
                            // 左
                            if (!userLeft) {
                                leftView.setBackgroundResource(R.color.white);
                            }
                            // 右
                            if (!userRight) {
                                rightView.setBackgroundResource(R.color.white);
                            }
                        }
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter); // 设置适配器
        //设置item之间的间隔
        divider = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(divider);

        // 为RecyclerView添加滚动监听器
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void initTimePickers() {
        // Shows the placeholder text in both time fields until a picker is confirmed.
        startTimeTv.setText(startTime);
        endTimeTv.setText(endTime);

        // The hour column lists "00" to "23". The minute column is a linked list with one entry
        // per hour, and every entry offers only "00" and "30", so any chosen time is on a
        // half-hour.
        List<String> hours = new ArrayList<>();  // 整点时间容器
        List<List<String>> minutes = new ArrayList<>();  // 半点时间容器
        hours.add("00");
        hours.add("01");
        hours.add("02");
        hours.add("03");
        hours.add("04");
        hours.add("05");
        hours.add("06");
        hours.add("07");
        hours.add("08");
        hours.add("09");
        hours.add("10");
        hours.add("11");
        hours.add("12");
        hours.add("13");
        hours.add("14");
        hours.add("15");
        hours.add("16");
        hours.add("17");
        hours.add("18");
        hours.add("19");
        hours.add("20");
        hours.add("21");
        hours.add("22");
        hours.add("23");
        for (int j = 0; j < hours.size(); j++) {// 初始化分钟可选项
            List<String> minutesString = new ArrayList<>();
            minutesString.add("00");
            minutesString.add("30");
            minutes.add(minutesString);
        }

        startTimePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1 picks the hour and options2 picks its minute, so indices 9 and 1 give
                // "09:30".
                startTime = hours.get(options1) + ":" + minutes.get(options1).get(options2);
                // Nothing is checked or marked until the end time has also been chosen. On a
                // conflict only the start status row turns red; if the end row showed red from an
                // earlier check, it stays red until a check passes, because a passing check resets
                // both rows to green.
                if (!endTime.equals("结束时间")) { // 状态改变
                    String chosenRange = startTime + "-" + endTime;
                    List<String> chosenRanges = new ArrayList<>();
                    chosenRanges.add(chosenRange);
                    if (isTimeConflict(chosenRange, occupiedSlots)) {
                        startStatusIv.setImageResource(R.mipmap.ic_red_error);
                        startStatusTv.setText("该时间段会议冲突");
                        startStatusTv.setTextColor(Color.parseColor("#FF4141"));
                        hasConflict = true;
                    } else {
                        startStatusIv.setImageResource(R.mipmap.ic_green_true);
                        startStatusTv.setText("该时间段可使用");
                        startStatusTv.setTextColor(Color.parseColor("#42C263"));
                        endStatusIv.setImageResource(R.mipmap.ic_green_true);
                        endTimeStatusTv.setText("该时间段可使用");
                        endTimeStatusTv.setTextColor(Color.parseColor("#42C263"));
                        hasConflict = false;
                    }
                    // Passing true clears the previous user range before marking this one, so the
                    // strip shows the new range even when it conflicts.
                    markSlots(chosenRanges, true);
                }
                startTimeTv.setText(startTime);
            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {
            }
        }).setTitleText("选择时间").setTitleColor(Color.parseColor("#333333")).setLabels("时", "分", null).isCenterLabel(false)
                .setCyclic(false, false, false).setSelectOptions(9, 0).setOutSideCancelable(true).isDialog(false).isRestoreItem(true).build();
        startTimePicker.setPicker(hours, minutes, null);


        endTimePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Same handling as the start picker, with the roles swapped: only the end status
                // row turns red on a conflict, and both rows turn green when the range is free.
                endTime = hours.get(options1) + ":" + minutes.get(options1).get(options2);
                if (!startTime.equals("开始时间")) { // 状态改变
                    String chosenRange = startTime + "-" + endTime;
                    List<String> chosenRanges = new ArrayList<>();
                    chosenRanges.add(chosenRange);
                    if (isTimeConflict(chosenRange, occupiedSlots)) {
                        endStatusIv.setImageResource(R.mipmap.ic_red_error);
                        endTimeStatusTv.setText("该时间段会议冲突");
                        endTimeStatusTv.setTextColor(Color.parseColor("#FF4141"));
                        hasConflict = true;
                    } else {
                        startStatusIv.setImageResource(R.mipmap.ic_green_true);
                        startStatusTv.setText("该时间段可使用");
                        startStatusTv.setTextColor(Color.parseColor("#42C263"));
                        endStatusIv.setImageResource(R.mipmap.ic_green_true);
                        endTimeStatusTv.setText("该时间段可使用");
                        endTimeStatusTv.setTextColor(Color.parseColor("#42C263"));
                        hasConflict = false;
                    }
                    markSlots(chosenRanges, true);
                }
                endTimeTv.setText(endTime);

            }
        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int options2, int options3) {
            }
        }).setTitleText("选择时间").setTitleColor(Color.parseColor("#333333")).setLabels("时", "分", null).isCenterLabel(false)
                .setCyclic(false, false, false).setSelectOptions(18, 0) // 默认选中 18:00
                .setOutSideCancelable(true).isDialog(false).isRestoreItem(true).build();
        endTimePicker.setPicker(hours, minutes, null);

    }

    private void initDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // Two forms of the same day are kept. The display pattern goes into dateTv, and `date`
        // holds yyyy-MM-dd, the form sent with both requests and parsed back by previousDay and
        // nextDay, so the two patterns must stay in step.
        SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        Date today = calendar.getTime();
        String dateTime = calendarFormat.format(today);
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today);

        dateTv.setText(dateTime); // 时间设置

        // The type array shows only the year, month and day columns, and setDate opens the wheel
        // on today.
        datePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date selectedDate, View v) {
                SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                String dateTime = calendarFormat.format(selectedDate);
                // The chosen start and end times are kept across a day change; loadOccupiedSlots
                // rechecks them against the new day's bookings.
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(selectedDate);
                dateTv.setText(dateTime);
                loadOccupiedSlots(); // 对会议时间段进行加载
            }
        }).setTitleText("选择日期").setTitleColor(Color.parseColor("#333333")).setType(new boolean[]{true, true, true, false, false, false})
                .setDate(calendar)
                .build();

    }

    private boolean isTimeConflict(String chosenRange, List<String> matchTimes) {
        // The loop returns on the first clash it finds, so the order of the list does not change
        // the result.
        Collections.sort(matchTimes); //对会议占用时间排序
        try {
            String[] chosenBounds = chosenRange.split("-");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Both the chosen range and each booked range are anchored on today's date only to
            // build comparable Date values. Because both sides share that date, only the time of
            // day decides the comparison.
            String today = formatter.format(new Date()); // 获取当前日期
            Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(today + " " + chosenBounds[0] + ":00");
            Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(today + " " + chosenBounds[1] + ":00");
            for (int i = 0; i < matchTimes.size(); i++) {  // 循环所有的会议已经占用的时间段进行对比
                String matchTime = matchTimes.get(i);// 已经被占用的会议时间
                String[] split = matchTime.split("-");
                Date matchStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(today + " " + split[0] + ":00");
                int startVsMatchEnd = start.compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(today + " " + split[1] + ":00"));// 预定会议开始时间与占用会议的结束时间比较;
                int endVsMatchStart = end.compareTo(matchStart);// 预定会议结束时间与占用会议的开始时间比较;
                // A booking clashes with an occupied range when it starts before that range ends
                // and ends after it starts. For example, 10:00-11:00 against 09:00-09:40 gives 1
                // and 1, so there is no clash. Against 10:30-12:00 it gives -1 and 1, which is a
                // clash. Touching ranges do not clash: 09:40-10:00 against 09:00-09:40 gives 0 and 1.
                if (startVsMatchEnd < 0 && endVsMatchStart > 0) {
                    return true;
                }
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void markSlots(List<String> ranges, boolean isUserTime) {
        // Only the pair of flags being rewritten is cleared, so user marks and booked marks never
        // erase each other.
        if (isUserTime) { //  用户选中的时间
            for (AdapterTypeBean bean : slots) {
                Map<String, Object> map = bean.getData();
                map.put("times0-", false);
                map.put("times0+", false);
            }
        } else { // 已经被占用的时间
            for (AdapterTypeBean bean : slots) {
                Map<String, Object> map = bean.getData();
                map.put("times1-", false);
                map.put("times1+", false);
            }
        }
        // Each range must look like "HH:mm-HH:mm". The hour is used directly as an index into
        // slots.
        for (String range : ranges) { // 遍历时间段
            String rangeStart = range.split("-")[0];
            String rangeEnd = range.split("-")[1];
            // 每个时间段
            int h0 = ValueUtils.getInt(rangeStart.split(":")[0]);//  获取开始时间-小时
            int m0 = ValueUtils.getInt(rangeStart.split(":")[1]);//  获取开始时间-分钟
            int h1 = ValueUtils.getInt(rangeEnd.split(":")[0]);//  获取结束时间-小时
            int m1 = ValueUtils.getInt(rangeEnd.split(":")[1]);//  获取结束时间-分钟
            // For a range spanning hours, take 10:00-12:00. At j=10 the minute 0 is below 30, so
            // cell 10 gets "+" (10:00-10:30). At j=11, a middle hour, cell 11 gets both halves
            // (10:30-11:30). At j=12 the minute is 0, so cell 12 gets "-" (11:30-12:00). A start
            // minute of 1 to 29 still marks from h:00, and an end of 12:50 also marks cell 13 "-",
            // so partial half-hours are drawn whole.
            if (h0 < h1) {
                for (int j = h0; j <= h1; j++) {
                    int next = j + 1;
                    // An index of 24 wraps to cell 0, so an end of 23:45 marks the left half of
                    // the 00:00 cell.
                    Map<String, Object> slotData = slots.get(j == 24 ? 0 : j).getData();
                    Map<String, Object> nextSlotData = slots.get(next == 24 ? 0 : next).getData();
                    if (j == h0) { // 如果是开始时间
                        if (m0 < 30) {
                            slotData.put(isUserTime ? "times0+" : "times1+", true);
                        } else {
                            nextSlotData.put(isUserTime ? "times0-" : "times1-", true);
                        }
                    } else if (j == h1) {  // 如果是结束时间
                        if (m1 == 0) {  // 1:00
                            slotData.put(isUserTime ? "times0-" : "times1-", true);
                        } else if (m1 <= 30) { // 1:30
                            slotData.put(isUserTime ? "times0-" : "times1-", true);
                            slotData.put(isUserTime ? "times0+" : "times1+", true);
                        } else { // 2:50
                            slotData.put(isUserTime ? "times0-" : "times1-", true);
                            slotData.put(isUserTime ? "times0+" : "times1+", true);
                            nextSlotData.put(isUserTime ? "times0-" : "times1-", true);
                        }
                    } else { // 头尾中间段
                        slotData.put(isUserTime ? "times0+" : "times1+", true);
                        slotData.put(isUserTime ? "times0-" : "times1-", true);
                    }
                }
            } else if (h0 == h1) { // 相等
                int offset = m1 - m0;
                if (offset < 15) {          //  相差<15分钟
                    continue;
                }
                if (m0 < 30) { // 开始分钟在前半小时
                    slots.get(h0 == 24 ? 0 : h0).getData().put(isUserTime ? "times0+" : "times1+", true);
                } else {
                    int i = h0 + 1;
                    slots.get(i == 24 ? 0 : i).getData().put(isUserTime ? "times0-" : "times1-", true);
                }
            }
        }
        // The adapter shares the slots maps, so this redraw is what makes the new flags visible.
        adapter.notifyDataSetChanged();
    }

    private void initTypePopup() {
        // The drop-down is as wide as the screen and lists typeList.
        int width = ScreenUtils.getScreenWidth(this);
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_popupwindow_layout_01, null, false);
        ListView listView = view.findViewById(R.id.root_listview);
        listView.setAdapter(new BindingListAdapter(typeList, this, R.layout.item_popupwindow_warranty_type) {
            @Override
            public void bindView(CachedViewHolder holder, Object object) {
                String typeName = ValueUtils.getString(object);
                holder.findTextView(R.id.i_popupwindow_warranty_type_tv).setText(typeName);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking an entry only changes typeTv; onClick reads that text back when
                // submitting.
                String type = ValueUtils.getString(typeList.get(i));
                typeTv.setText(type);
                typePopup.dismiss();
            }
        });
        typePopup = new PopupWindow(view, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_conference_info_date_tv: // 点击日期弹出选择时间
                datePicker.show();
                break;

            case R.id.a_conference_info_start_time_tv: // 展示预约人选择的开始时间
                startTimePicker.show();
                break;

            case R.id.a_conference_info_end_time_tv: // 展示预约人选择的结束时间
                endTimePicker.show();
                break;

            case R.id.a_conference_info_type_tv: // 预约会议类型
                // Opens the type list just below the type field.
                typePopup.showAsDropDown(typeTv, 0, 0);
                typePopup.update();
                break;

            case R.id.a_conference_info_back_date_iv: // 前一天
                previousDay();
                break;

            case R.id.a_conference_info_go_date_iv: // 后一天
                nextDay();
                break;
            case R.id.a_conference_info_btn:  // 提交订单
                // Checks run in this order: start time chosen, end time chosen, name, phone,
                // conflict flag, then start before end. The first failure shows a toast and stops.
                int type = "办公会议".equals(typeTv.getText().toString().trim()) ? 1 : 2;
                if (startTime.equals("开始时间")) {
                    toastGo("请选择开始时间", Toast.LENGTH_SHORT);
                    return;
                }
                if (endTime.equals("结束时间")) {
                    toastGo("请选择结束时间", Toast.LENGTH_SHORT);
                    return;
                }
                String name = nameEt.getText().toString().trim();
                String phone = phoneEt.getText().toString().trim();

                if (StringUtils.isEmpty(name)) {
                    toastGo("请填写预约人姓名", Toast.LENGTH_SHORT);
                    return;
                }
                if (StringUtils.isEmpty(phone)) {
                    toastGo("请填写预约人手机号", Toast.LENGTH_SHORT);
                    return;
                }

                // hasConflict is set only when both times were chosen or when a day loaded with
                // both already set; it starts as false.
                if (hasConflict) {
                    toastGo("时间段会议冲突", Toast.LENGTH_SHORT);
                    return;
                }
                // The TextViews hold the same HH:mm values the pickers wrote into startTime and
                // endTime.
                String startT = startTimeTv.getText().toString().trim();
                String endT = endTimeTv.getText().toString().trim();
                String conferenceTimes = startT + "-" + endT;
                // With only :00 and :30 choices, equal times mean a zero-length booking and an end
                // before the start a reversed one. HH:mm labels compare in time order as text.
                if(startT.compareTo(endT) >= 0){
                    // Because times come in 30-minute steps, any start before the end is at least
                    // 30 minutes long. For example, "09:30" compared with "09:00" is positive, so
                    // that range is rejected.
                    toastGo("会议室预约时间需超过30分钟", Toast.LENGTH_SHORT);
                    return;
                }
                submitOrder(type, name, phone, conferenceTimes);
                break;
        }
    }

    private void submitOrder(int type, String name, String phone, String conferenceTimes) { // 1-办公会议  2-商务活动
        unSubscribe();
        // Sends the type code, the room's uuid from the intent, an empty string, the name, the
        // phone, the yyyy-MM-dd `date` and the "HH:mm-HH:mm" range.
        disposable = Network.create().addBoardroomOrder(type, conferenceUuid, "", name, phone, date, conferenceTimes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Any success callback shows the dialog prepared in onCreate, and
                        // dismissing it leaves this screen.
                        baseDialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });

    }

    // 前一天
    private void previousDay() {
        Calendar calendar = Calendar.getInstance();
        Date shownDate = null;
        try {
            // `date` is always written in this pattern by initDatePicker, the picker and these two
            // methods, so this parse expects that form.
            shownDate = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(shownDate); //set 以前一天
        // Calendar is lenient by default, so setting day 0 rolls back to the last day of the
        // previous month, and the month and year follow.
        calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DATE) - 1));
        SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        String dateTime = calendarFormat.format(calendar.getTime());
        dateTv.setText(dateTime); // 时间设置
        // Both the label and `date` are updated before the reload, because loadOccupiedSlots sends
        // `date`.
        date = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(calendar.getTime());
        loadOccupiedSlots(); // 加载订单
    }

    // 后一天
    private void nextDay() {
        Calendar calendar = Calendar.getInstance();
        Date shownDate = null;
        try {
            shownDate = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(shownDate); //set 以后一天
        // Setting a day past the month's end rolls forward: day 31 plus one in a 31-day month
        // gives day 1 of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DATE) + 1));
        SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
        String dateTime = calendarFormat.format(calendar.getTime());
        dateTv.setText(dateTime); // 时间设置
        date = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(calendar.getTime());
        loadOccupiedSlots(); // 加载订单

    }

    @Override
    public void onDestroy() {
        // Removes the decoration and scroll listener added in initViews before the base class
        // finishes tearing down.
        if(divider!=null){
            recyclerView.removeItemDecoration(divider);
        }
        if(scrollListener!=null){
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }
}
