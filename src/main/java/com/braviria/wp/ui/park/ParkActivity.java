/*
 * Lists parking lots and then shows either that list or a prompt to add a vehicle. On each start
 * the list is hidden, and loadParkList fetches the lots into parkList as type 1 rows plus a
 * closing type 2 row. Only after that load succeeds does refreshCarState query the user's vehicles
 * and reveal either the list or noCarLayout. Both requests share the inherited disposable field,
 * so the second replaces the first once the first has delivered. Tapping a lot opens
 * CarportActivity, its details link opens WebViewActivity with urlType 3, and the toolbar buttons
 * open the parking record and vehicle screens.
 */
package com.braviria.wp.ui.park;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BaseRecyclerViewAdapter;
import com.braviria.wp.adapter.divider.RecycleViewDivider;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.bean.AdapterTypeBean;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.WebViewActivity;
import com.braviria.wp.ui.me.MyCarNewActivity;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 园区停车
 */

public class ParkActivity extends BaseActivity {

    private RecyclerView recyclerView;
    /**
     * Shown only when the vehicle query returns no entries; it is hidden from initViews until
     * then.
     */
    private View noCarLayout;
    /**
     * Backing list handed to the adapter; loadParkList clears and refills it in place and then
     * notifies the adapter.
     */
    public List<AdapterTypeBean> parkList = new ArrayList<>();
    public BaseRecyclerViewAdapter adapter;
    /**
     * Kept in a field, like scrollListener, so onDestroy can detach what initViews added.
     */
    private RecycleViewDivider divider;
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list stays hidden until refreshCarState decides between it and the no-car layout, or
        // a network error shows it again. INVISIBLE keeps its layout space meanwhile.
        recyclerView.setVisibility(View.INVISIBLE);
        loadParkList();
    }

    private void loadParkList() {

        // Called before the inherited disposable field is reassigned, so the field only refers to
        // the latest request.
        unSubscribe();
        disposable = Network.create()
                .getspacesnum()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(ParkActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // A missing result falls back to an empty list, which still yields the
                        // footer row alone before refreshCarState decides visibility.
                        List<Map<String, Object>> result = ValueUtils.getValue(data.get("result"), new ArrayList<Map<String, Object>>());
                        // Cleared before refilling, so repeated starts replace the lot rows rather
                        // than append to them.
                        parkList.clear();
                        for (Map<String, Object> item : result) {
                            AdapterTypeBean bean = new AdapterTypeBean();
                            // Type 1 marks a lot row, which bindItem fills from the item map and
                            // which opens the berth map when tapped.
                            bean.setType(1);
                            bean.setData(item);
                            parkList.add(bean);
                        }
                        // The type 2 footer is always appended, so parkList is never empty.
                        AdapterTypeBean noMore = new AdapterTypeBean();
                        noMore.setType(2);
                        parkList.add(noMore);

                        adapter.notifyDataSetChanged();
                        // Runs only after the list has been filled, so a failed list load never
                        // triggers the vehicle query; this call reassigns disposable to the
                        // vehicle query.
                        refreshCarState();

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                        // Shows the list anyway, possibly holding rows from an earlier successful
                        // load, so the screen is not left blank; the vehicle check is skipped.
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("园区停车", toolbar);

        findViewById(R.id.a_parking_title_top_record_iv).setOnClickListener(this);
        findViewById(R.id.a_parking_btn).setOnClickListener(this);

        noCarLayout = findViewById(R.id.a_parking_layout1);
        noCarLayout.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.a_parking_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Three row layouts are passed along with parkList; the click listener and bindItem below
        // branch on the row types 0, 1 and 2.
        adapter = new BaseRecyclerViewAdapter(this, parkList, new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AdapterTypeBean data, int position) {
                if (data.getType() == 0) {

                } else if (data.getType() == 1) {
                    // No extras are attached, so every lot opens the same berth map whichever row
                    // was tapped.
                    Intent intent = new Intent(ParkActivity.this, CarportActivity.class);
                    startActivity(intent);
                }
            }
        }, R.layout.item_top_park, R.layout.item_content_park, R.layout.item_bottom_no_more) {

            @Override
            public void bindItem(ViewHolder holder, AdapterTypeBean data, int position) {
                // Type 0 rows carry a search box, and a text watcher with empty callbacks is added
                // to it on each bind.
                if (data.getType() == 0) {
                    EditText seekEt = (EditText) holder.findView(R.id.i_top_park_seek_et);
                    seekEt.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                } else if (data.getType() == 1) {
                    Map<String, Object> park = data.getData();
                    String parkName = ValueUtils.getString(park.get("parkName"));
                    String address = ValueUtils.getString(park.get("address"));
                    String openTime = ValueUtils.getString(park.get("openTime"));
                    String sale = ValueUtils.getString(park.get("sale"));
                    // Splits the price text on single spaces and keeps the first two non-empty
                    // pieces, because repeated spaces produce empty pieces that are skipped. For
                    // example, "2元  5元 8元" gives firstSale "2元" and secondSale "5元", and the third
                    // piece is dropped. Text with a single piece leaves secondSale empty.
                    String[] saleParts = sale.split(" ");
                    String firstSale = "";
                    String secondSale = "";
                    for (String part : saleParts) {
                        if (!StringUtils.isEmpty(part)) {
                            if (StringUtils.isEmpty(firstSale)) {
                                firstSale = part;
                            } else if (StringUtils.isEmpty(secondSale)) {
                                secondSale = part;
                            }
                        }
                    }
                    // prepCw is read as the free-space count, the same key ParkDetailsActivity
                    // reads as its freeSpaces extra.
                    int freeSpaces = ValueUtils.getInt(park.get("prepCw"));
                    holder.findTextView(R.id.i_content_park_name_tv).setText(parkName);
                    holder.findTextView(R.id.i_content_park_address_tv).setText(address);
                    // Formatted through ValueUtils.toDecimal with 0 as the second argument, the
                    // same call the details screen uses for its counts.
                    holder.findTextView(R.id.i_content_park_number_tv).setText(ValueUtils.toDecimal(freeSpaces, 0));
                    holder.findTextView(R.id.i_content_park_time_tv).setText(openTime);
                    holder.findTextView(R.id.i_content_park_cost_tv1).setText(firstSale);
                    holder.findTextView(R.id.i_content_park_cost_tv2).setText(secondSale);
                    // The details link opens the web page screen with urlType 3, separately from
                    // the row click, which goes to the berth map.
                    holder.findTextView(R.id.i_content_parking_details_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(ParkActivity.this, WebViewActivity.class);
                            intent.putExtra("urlType", 3);
                            startActivity(intent);
                        }
                    });
                }

            }
        };

        recyclerView.setAdapter(adapter);

        divider = new RecycleViewDivider(
                this, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.transparent));
        recyclerView.addItemDecoration(divider);

        // Its body is empty; it is held in a field so onDestroy can remove it.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onClick(View view) {
        // Both buttons were registered in initViews with this activity as the listener.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.a_parking_title_top_record_iv:
                Intent intent = new Intent(this, ParkRecordActivity.class);
                startActivity(intent);
                break;
            // Opens the vehicle screen, since whether the list or the no-car layout shows depends
            // on the vehicle query in refreshCarState.
            case R.id.a_parking_btn:
                Intent intent1 = new Intent(this, MyCarNewActivity.class);
                startActivity(intent1);
                break;
        }

    }

    /**
     * 切换页面状态显示
     */
    private void refreshCarState() {

        // Reassigns the shared disposable from the finished list request to this vehicle query.
        unSubscribe();
        disposable = Network.create()
                .carmanageQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(ParkActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // A missing result counts as no vehicles and shows noCarLayout.
                        List<Map<String, Object>> result = ValueUtils.getValue(data.get("result"), new ArrayList<Map<String, Object>>());
                        // Any vehicle entry shows the park list. None hides the list entirely
                        // (GONE) and shows the no-car layout.
                        if (result.size() > 0) {
                            noCarLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            noCarLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                        // On failure the list is shown anyway, and noCarLayout keeps whatever
                        // visibility it had.
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Detaches the decoration and the listener added in initViews before the base teardown.
        if (divider != null) {
            recyclerView.removeItemDecoration(divider);

        }
        if (scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onDestroy();
    }
}
