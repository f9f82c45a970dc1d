/*
 * Shows the list of bookable rooms and lets the user open a room or go to their own bookings.
 * onCreate builds the toolbar, the button and the RecyclerView. onStart then calls
 * loadBoardroomList each time the screen becomes visible. That call fetches the rooms off the main
 * thread and rebuilds boardroomItems on the main thread. Each room becomes a type 0 row holding
 * its server map, and one type 1 footer row with no data is appended after the rooms.
 */
package com.braviria.wp.ui.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConferenceActivity extends BaseActivity{
    private int screenWidth;
    protected RecyclerView recyclerView;
    protected BaseRecyclerViewAdapter adapter;
    /**
     * Rows read by the adapter: type 0 rows each hold one room's map, and the last row after a
     * successful load is a type 1 footer.
     */
    protected List<AdapterTypeBean> boardroomItems = new ArrayList<AdapterTypeBean>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenWidth = ScreenUtils.getScreenWidth(this);
        setContentView(R.layout.activity_conference);
        initView();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Loading here instead of in onCreate reloads the rooms whenever the activity becomes
        // visible again, for example after coming back from ConferenceInfoActivity or
        // ConferenceMeActivity.
        loadBoardroomList();
    }

    /**
     * 会议室列表数据
     */
    public void loadBoardroomList(){
        // Called before disposable is reassigned, because a reload from onStart can start while an
        // earlier request is still in flight.
        unSubscribe();
        disposable = Network.create().boardroomList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> result) {
                        // Cleared first so that a reload replaces the rows instead of appending to
                        // the previous result.
                        boardroomItems.clear();
                        // If dataList comes back empty, the loop adds nothing and the screen shows
                        // only the footer row.
                        List<Map<String, Object>> dataList = ValueUtils.getValue(result.get("result"), new ArrayList<Map<String, Object>>());
                        for(Map<String, Object> data:dataList){
                            AdapterTypeBean bean = new AdapterTypeBean();
                            bean.setType(0);
                            bean.setData(data);
                            boardroomItems.add(bean);
                        }
                        // Exactly one footer is added after the rooms; for example, 3 rooms give 4
                        // rows with the footer at index 3.
                        AdapterTypeBean bean = new AdapterTypeBean();
                        bean.setType(1);
                        boardroomItems.add(bean);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Map<String, Object> result) {
                        super.onFail(result);
                        // On failure the list is emptied with no footer, so the screen shows no
                        // rows rather than stale ones.
                        boardroomItems.clear();
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error only shows a toast; the rows from the last successful
                        // load stay on screen.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("会议室预约", toolbar);

        findViewById(R.id.a_conference_list_btn_tv).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.a_conference_list_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new BaseRecyclerViewAdapter(this, boardroomItems, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean item, int position) {
                // Only type 0 rows carry a data map; the footer has none, so taps on it do
                // nothing.
                int type = item.getType();
                if (type == 0) {
                    Map<String, Object> data = item.getData();
                    Intent intent = new Intent(ConferenceActivity.this, ConferenceInfoActivity.class);
                    // ConferenceInfoActivity receives the room's uuid and name under the extra
                    // keys uuid and name.
                    intent.putExtra("uuid", ValueUtils.getString(data.get("uuid")));
                    intent.putExtra("name", ValueUtils.getString(data.get("name")));
                    startActivity(intent);
                }
            }
        }, R.layout.item_content_conference, R.layout.item_bottom_no_more) {
            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean item, int position) {
                int type = item.getType();
                // Binding is skipped for the footer, whose layout needs no data.
                if (type == 0) {
                    Map<String, Object> data = item.getData();
                    holder.findImageView(R.id.i_conference_content_iv);
                    TextView nameTv = holder.findTextView(R.id.i_content_conference_name_tv);
                    TextView timeTv = holder.findTextView(R.id.i_content_conference_time_tv);


                    nameTv.setText(ValueUtils.getString(data.get("name")));
                    // Only the label is set here; no value from data is appended to it.
                    timeTv.setText("开放时间：");
                }
            }
        };
        recyclerView.setAdapter(adapter);

        RecycleViewDivider itemDecoration = new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The button opens the user's own bookings; coming back from there reloads the rooms
        // through onStart.
        if (id == R.id.a_conference_list_btn_tv) {
            Intent intent = new Intent(this, ConferenceMeActivity.class);
            startActivity(intent);
        }
    }
}
