/*
 * Shows the service menu, whose four tiles open the feedback, parking, meeting-room and repair
 * screens. The parking tile depends on a parked-car query: lazyLoad and every parking tap start
 * loadParkCar, whose success sets parkLoaded and hasParking. A tap then routes to ParkingActivity
 * when the list has entries or to ParkActivity when it is empty. Until a query has succeeded, the
 * tap only shows a wait toast.
 */
package com.braviria.wp.ui;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.park.ParkActivity;
import com.braviria.wp.ui.park.ParkingActivity;
import com.braviria.wp.ui.service.ConferenceActivity;
import com.braviria.wp.ui.service.FeedbackSubmitActivity;
import com.braviria.wp.ui.service.WarrantyActivity;
import com.braviria.wp.utils.BarUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceFragment extends BaseFragment {

    private int statusBarHeight;
    /**
     * parkLoaded is false from the start of each query until its success, so a tap in between
     * shows the toast instead of acting on an earlier result. hasParking is only read while
     * parkLoaded is true.
     */
    private boolean hasParking = false, parkLoaded = false;

    @Override
    protected void lazyLoad() {
        parkLoaded = false;
        loadParkCar();
    }

    @Override
    protected void initView(View view) {
        statusBarHeight = BarUtils.getStatusBarHeight(_mActivity);
        adjustLayoutTop(view);
        initToolbar(view, "服务");

        view.findViewById(R.id.f_service_tv1).setOnClickListener(this);
        view.findViewById(R.id.f_service_tv2).setOnClickListener(this);
        view.findViewById(R.id.f_service_tv3).setOnClickListener(this);
        view.findViewById(R.id.f_service_tv4).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.f_service_tv1: // 意见反馈
                startActivity(new Intent(_mActivity, FeedbackSubmitActivity.class));
                break;
            case R.id.f_service_tv2: // 停车服务
                if (parkLoaded) {
                    if (hasParking) {
                        startActivity(new Intent(_mActivity, ParkingActivity.class));
                    } else {
                        startActivity(new Intent(_mActivity, ParkActivity.class));
                    }
                }else{
                    toastGo("停车数据获取中，请稍后重试", Toast.LENGTH_SHORT);
                }
                // Every parking tap, whether it navigated or not, resets the flag and requests
                // again, so the next tap decides on fresh data. A failed query keeps parkLoaded
                // false, and later taps keep showing the toast.
                parkLoaded = false;
                loadParkCar();
                break;
            case R.id.f_service_tv3: // 租用会议室
                startActivity(new Intent(_mActivity, ConferenceActivity.class));
                break;
            case R.id.f_service_tv4:
                startActivity(new Intent(_mActivity, WarrantyActivity.class));
                break;
        }
    }

    private void loadParkCar() {
        unSubscribe();
        disposable = Network.create().getparkcar()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        List<Map<String, Object>> valueList = ValueUtils.getValue(map.get("result"), new ArrayList<>());
                        parkLoaded = true;
                        // True when the "result" list has at least one entry; for example, one
                        // parked car routes the next tap to ParkingActivity.
                        hasParking = valueList.size() > 0;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * On Lollipop and later the top margin is set to the status-bar height so the layout starts
     * below it, and earlier versions keep the margin from the layout file. The cast requires the
     * layout's parent to be a LinearLayout.
     */
    private void adjustLayoutTop(View view) {
        View layout = view.findViewById(R.id.f_service_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.topMargin = statusBarHeight;
            layout.setLayoutParams(params);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_service;
    }
}
