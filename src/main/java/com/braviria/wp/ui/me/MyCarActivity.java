/*
 * Lists the user's registered cars and lets them delete one, add a new one or open parking
 * records. Cars are fetched in onStart, so the list reloads each time the screen comes back to the
 * foreground, including after MyCarNewActivity finishes. Each fetched map is wrapped in an
 * AdapterTypeBean, type 0 for the first car and type 1 for the rest, inside carList, which the
 * adapter reads. Tapping a row's delete label stores its uuid in selectedUuid and opens a confirm
 * dialog; confirming removes that car and fetches the list again.
 */
package com.braviria.wp.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.park.ParkRecordActivity;
import com.braviria.wp.utils.DensityUtil;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyCarActivity extends BaseActivity {

    /**
     * loadCars clears and refills this same list object that was handed to the adapter, then calls
     * notifyDataSetChanged.
     */
    public List<AdapterTypeBean> carList = new ArrayList<>();

    private RecyclerView recyclerView;

    public BaseRecyclerViewAdapter adapter;

    private RecycleViewDivider divider;

    private RecyclerView.OnScrollListener scrollListener;

    //删除弹出框
    private WarnDialogView deleteDialog;
    //选择删除的uuid
    private String selectedUuid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so events posted while
        // this screen exists reach onMessageEvent.
        EventBus.getDefault().register(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car);

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadCars();
    }

    private void loadCars(){
        unSubscribe();
        disposable = Network.create().carmanageQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        // A new empty list is passed as the default to getValue; when the server
                        // returns no cars, carList ends up empty and the adapter shows no rows.
                        List<Map<String, Object>> cars = ValueUtils.getValue(resultMap.get("result"), new ArrayList<Map<String, Object>>());
                        carList.clear();
                        for (int i=0;i<cars.size();i++){
                            // The first car gets type 0 and every later car type 1; with three
                            // cars the types are 0, 1, 1.
                            if (i==0){
                                AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                adapterTypeBean.setType(0);
                                adapterTypeBean.setData(cars.get(i));
                                carList.add(adapterTypeBean);
                            }else {
                                AdapterTypeBean adapterTypeBean = new AdapterTypeBean();
                                adapterTypeBean.setType(1);
                                adapterTypeBean.setData(cars.get(i));
                                carList.add(adapterTypeBean);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        MyCarActivity.this.toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initViews() {
        initToolbarOnBack("我的车辆", (Toolbar) findViewById(R.id.toolbar));
        // The dialog is created once here and reused for every delete; its confirm handler reads
        // selectedUuid at the moment it is tapped.
        initDeleteDialog();
        findViewById(R.id.a_mycar_title_top_record_iv).setOnClickListener(this);

        findViewById(R.id.a_my_car_btn).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.a_mycar_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives carList, an empty row-click callback and the two item layouts,
        // item_top_my_car then item_content_my_car; bindItem fills each row from its bean's data
        // map.
        adapter = new BaseRecyclerViewAdapter(

                this,
                carList,
                new BaseRecyclerViewAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(View v, AdapterTypeBean bean, int position) {

                    }
                },
                R.layout.item_top_my_car,
                R.layout.item_content_my_car) {

            @Override
            public void bindItem(BaseRecyclerViewAdapter.ViewHolder holder, AdapterTypeBean bean, int position) {
                final Map<String, Object> data = bean.getData();

                //重置控件的宽度
                View itemLayout = holder.findView(R.id.i_my_car_layout);
                ViewGroup.LayoutParams itemLayoutParams = itemLayout.getLayoutParams();
                // Each row is sized to screen width minus 30 dp; if 30 dp is 90 px on a 1080 px
                // screen, the row is 990 px. The row body then takes roughly the visible width
                // inside the horizontal scroll view, and the scroll view's other children are
                // reached by swiping.
                itemLayoutParams.width = ScreenUtils.getScreenWidth(MyCarActivity.this) - DensityUtil.dp2px(MyCarActivity.this, 30.0F);
                itemLayout.setLayoutParams(itemLayoutParams);


                final HorizontalScrollView scrollView =(HorizontalScrollView)holder.findView(R.id.i_my_car_scrollView);

                // Rows are recycled, so a reused holder may still be scrolled from an earlier car;
                // both calls put it back at the start before the new data shows.
                scrollView.smoothScrollTo(0,0);
                scrollView.scrollTo(0,0);

                holder.findTextView(R.id.i_my_car_name_tv).setText(ValueUtils.getString(data.get("carCode")));

                // The listener captures this row's data map, so the uuid stored is that of the car
                // bound to the row when it was tapped.
                holder.findTextView(R.id.i_my_car_delete_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selectedUuid = ValueUtils.getString(data.get("uuid"));
                        deleteDialog.show();
                    }
                });
            }

        };
        recyclerView.setAdapter(adapter);

        // The divider is added here and, like the scroll listener, removed in onDestroy.
        divider = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0,getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(divider);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    //初始化删除控件
    private void initDeleteDialog(){
        // The title, message and button labels are set in code; confirm deletes the selected car
        // and cancel only dismisses.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        TextView titleTv = (TextView) dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = (TextView) dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView confirmTv = (TextView) dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView cancelTv = (TextView) dialogView.findViewById(R.id.dialog_warn_cancel_tv);

        titleTv.setText("提示");
        contentTv.setText("你确认删除该车辆吗？");
        confirmTv.setText("确定");
        cancelTv.setText("取消");

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // The dialog closes before the request starts; the uuid sent is whatever the
                // latest delete tap stored.
                deleteCar(selectedUuid);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        deleteDialog = new WarnDialogView(this, dialogView, true, true);
    }

    private void deleteCar(String uuid){

        // As in loadCars, unSubscribe is called before disposable is reassigned.
        unSubscribe();
        disposable = Network.create().carmanageRemove(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        // On success the server's "msg" text is toasted and the list fetched
                        // again, which refills carList and notifies the adapter.
                        MyCarActivity.this.toastGo(ValueUtils.getString(resultMap.get("msg")), Toast.LENGTH_SHORT);
                        loadCars();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        MyCarActivity.this.toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_my_car_btn:
                startActivity(new Intent(this, MyCarNewActivity.class));
                break;
            //停车记录
            case R.id.a_mycar_title_top_record_iv:
                startActivity(new Intent(this, ParkRecordActivity.class));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Only the "MyCarNewActivity" tag triggers a toast; other tags, such as the one
        // CodeSMSActivity posts, are ignored. The list itself is reloaded by onStart, not here.
        if ("MyCarNewActivity".equals(event.getRefreshName())) {
            toastGo("操作成功", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        // The decoration and scroll listener are removed and EventBus unregistered, all before
        // super.onDestroy.
        if (divider != null) {
            recyclerView.removeItemDecoration(divider);
        }
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
