/*
 * Books a workstation for the date and uuid passed in the intent and pays for it through Alipay.
 * onStart resets the quantity to 1 and calls loadStation, which fills the views, computes price
 * times quantity and then calls loadCoupon to apply a type-1 discount. The plus and minus buttons
 * change the quantity and repeat that chain. submitOrder sends the computed amounts; on success a
 * worker thread runs the Alipay payment and posts the result to PayResultHandler, which opens
 * OrderActivity and closes this screen. All requests share the one disposable field, so starting
 * one disposes the previous one.
 */
package com.braviria.wp.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.order.OrderActivity;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 工位详情
 */
public class StationDetailsActivity extends BaseActivity {


    private String uuid;
    private String date;
    private ImageView stationImageView;
    private String stationName;
    private TextView nameView;
    private TextView priceView;
    private TextView dateView;
    private TextView quantityView;
    private TextView remainView;
    private TextView addressView;
    private TextView timeView;
    private TextView discountView;
    private EditText nameInput;
    private EditText phoneInput;
    private ImageView alipayIcon;
    private ImageView wechatIcon;
    private int paymentType = 1;// 1支付宝 2微信
    private TextView paymentNumView;
    private int screenWidth;
    private String orderNum;
    private String orderString;
    /**
     * Seats being booked. onClick keeps it between 1 and remainCount, and every onStart resets it
     * to 1.
     */
    private int quantity = 1;
    /**
     * price is the unit price from the station reply and total is price times quantity. realPrice
     * is the amount charged after the coupon and equals total when no type-1 coupon applies.
     * discount is total minus realPrice.
     */
    private float price;
    private float total;
    private float realPrice;
    private float discount = 0;
    /**
     * Seats still free, taken from the station reply; when it is 0 the plus button does nothing.
     */
    private int remainCount = 0;
    /**
     * Static and recreated in every onCreate; the handler it holds keeps only a weak reference to
     * its activity.
     */
    private static PayResultHandler payHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        date = intent.getStringExtra("date");
        uuid = intent.getStringExtra("uuid");
        // Read before initViews, which caps the image height at half of this width.
        screenWidth = ScreenUtils.getScreenWidth(this);
        setContentView(R.layout.activity_station_details);
        initViews();
        // Created on the main thread, so handleMessage runs on the main thread even though the
        // payment result is sent from a worker thread.
        payHandler = new PayResultHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every return to the foreground resets the count to 1 before reloading, so a quantity
        // chosen earlier is dropped.
        quantity = 1;
        loadStation();
    }

    private void loadStation() {
        unSubscribe();
        disposable = Network.create().oneStation(date, uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        stationName = ValueUtils.getString(result.get("name"));
                        price = ValueUtils.getFloat(result.get("price"));
                        // Recomputed on every load from the current quantity; for example, price
                        // 25 and quantity 3 give total 75. realPrice starts equal to total until
                        // loadCoupon lowers it.
                        total = price * quantity;
                        realPrice = total;
                        Glide.with(StationDetailsActivity.this)
                                .load(result.get("imageUrl"))
                                .into(stationImageView);
                        nameView.setText(stationName);
                        priceView.setText(ValueUtils.toDecimal(price, 2));
                        dateView.setText(date);
                        String numberStr = ValueUtils.toDecimal(quantity, 0);
                        quantityView.setText(numberStr);
                        // Also the upper bound that onClick's plus branch checks against.
                        remainCount = ValueUtils.getInt(result.get("remainCount"));
                        // Shown as 剩余N个; for example, remainCount 4 gives 剩余4个.
                        String remain = "剩余" + ValueUtils.toDecimal(remainCount, 0) + "个";
                        remainView.setText(remain);
                        addressView.setText(ValueUtils.getString(result.get("address")));
                        String openTime = ValueUtils.getString(result.get("openTime"));
                        timeView.setText(openTime);
                        paymentNumView.setText(ValueUtils.toDecimal(realPrice, 2));

                        // The coupon is fetched after the station so that it discounts the total
                        // just computed. Calling it here replaces this finished subscription.
                        loadCoupon();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        // Any error in the station request shows the same timeout toast, whatever
                        // its cause.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void loadCoupon() {
        unSubscribe();
        // The request carries no station, quantity or amount; the discount is worked out locally
        // from total.
        disposable = Network.create().couponStation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        int couponType = ValueUtils.getInt(result.get("type"));
                        // Only type 1 changes the price: money is a multiplier on total. For
                        // example, total 75 and money 0.8 give realPrice 60 and discount 15, which
                        // toDecimal formats with 2 places. Other types leave realPrice equal to
                        // total.
                        if (1 == couponType) {
                            //折扣
                            float money = ValueUtils.getFloat(result.get("money"));
                            realPrice = total * money;
                            discount = total - realPrice;
                            paymentNumView.setText(ValueUtils.toDecimal(realPrice, 2));
                            String discountStr = "-￥" + ValueUtils.toDecimal(discount, 2);
                            discountView.setText(discountStr);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    private void initViews() {
        initToolbarOnBack("工位预约", (Toolbar) findViewById(R.id.toolbar));
        stationImageView = findViewById(R.id.a_station_details_iv);
        // The image keeps its aspect ratio but is capped in height at half the screen width, for
        // example 540 px on a 1080 px wide screen; CENTER_CROP crops the middle beyond that.
        stationImageView.setAdjustViewBounds(true);
        stationImageView.setMaxHeight(screenWidth / 2);
        stationImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        nameView = findViewById(R.id.a_station_details_name_tv);
        priceView = findViewById(R.id.a_station_details_price_tv);
        dateView = findViewById(R.id.a_station_details_date_tv);
        quantityView = findViewById(R.id.a_station_details_number_tv);
        remainView = findViewById(R.id.a_station_details_all_number_tv);
        addressView = findViewById(R.id.a_station_details_address_tv);
        timeView = findViewById(R.id.a_station_details_time_tv);
        findViewById(R.id.a_station_details_navigation_iv).setOnClickListener(this);
        findViewById(R.id.a_station_details_discount_layout).setOnClickListener(this);
        discountView = findViewById(R.id.a_station_details_discount_tv);
        nameInput = findViewById(R.id.a_station_details_name_et);
        phoneInput = findViewById(R.id.a_station_details_phone_et);
        findViewById(R.id.a_station_details_layout).setVisibility(View.GONE);
        findViewById(R.id.a_station_details_alipay_layout).setOnClickListener(this);
        alipayIcon = findViewById(R.id.a_station_details_alipay_iv);
        findViewById(R.id.a_station_details_wechat_layout).setOnClickListener(this);
        wechatIcon = findViewById(R.id.a_station_details_wechat_iv);
        // The WeChat choice is hidden, which leaves Alipay, type 1, as the payment that
        // submitOrder accepts.
        findViewById(R.id.a_station_details_wechat_layout).setVisibility(View.GONE);
        paymentNumView = findViewById(R.id.a_station_details_paymentNun_tv);
        findViewById(R.id.a_station_details_submit_order_tv).setOnClickListener(this);
        findViewById(R.id.a_station_details_minus_tv).setOnClickListener(this);
        findViewById(R.id.a_station_details_add_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_station_details_minus_tv:
                // Minus stops at 1. Each change reloads the station, so price, remaining count and
                // coupon are recalculated for the new quantity.
                if (quantity == 1) {
                    return;
                }
                quantity--;
                String decNumberStr = ValueUtils.toDecimal(quantity, 0);
                quantityView.setText(decNumberStr);
                loadStation();
                break;
            case R.id.a_station_details_add_tv:
                // Plus stops when nothing is left or the quantity already equals remainCount; for
                // example, with 3 left the count goes 1, 2, 3 and then stays.
                if (0 == remainCount) {
                    return;
                }
                if (quantity == remainCount) {
                    return;
                }
                quantity++;
                String addNumberStr = ValueUtils.toDecimal(quantity, 0);
                quantityView.setText(addNumberStr);
                loadStation();
                break;
            case R.id.a_station_details_alipay_layout:
                paymentType = 1;
                alipayIcon.setImageResource(R.mipmap.ic_circle_blue_enable);
                wechatIcon.setImageResource(R.mipmap.ic_circle_gray_disable);
                break;
            case R.id.a_station_details_wechat_layout:
                paymentType = 2;
                alipayIcon.setImageResource(R.mipmap.ic_circle_gray_disable);
                wechatIcon.setImageResource(R.mipmap.ic_circle_blue_enable);
                break;
            case R.id.a_station_details_submit_order_tv:
                // Only Alipay orders go ahead; type 2 gets a toast and no order is sent.
                if (2 == paymentType) {
                    toastGo("暂不支持微信支付，请选择其他支付方式", Toast.LENGTH_SHORT);
                } else {
                    submitOrder();
                }
                break;
            default:
                break;
        }
    }

    private void submitOrder() {
        // isClick blocks a second order while one is pending. It is cleared on success, failure
        // and error. A station or coupon reload still in flight blocks it too, since the prices
        // sent must be those of the shown quantity.
        if (isClick || (disposable != null && !disposable.isDisposed())) {
            toastGo("订单处理中", Toast.LENGTH_SHORT);
            return;
        }
        isClick = true;
        unSubscribe();
        // The amounts are those computed by the last station and coupon load, sent with the date
        // from the intent.
        disposable = Network.create().createStorder(uuid, stationName,
                ValueUtils.getFloat(price), quantity, ValueUtils.getFloat(total),
                ValueUtils.getFloat(realPrice), ValueUtils.getFloat(discount), date)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        orderNum = ValueUtils.getString(result.get("orderNum"));
                        orderString = ValueUtils.getString(result.get("orderString"));

                        // payV2 blocks until the Alipay flow ends, so it runs on its own thread,
                        // and its result reaches the UI only through payHandler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(StationDetailsActivity.this);
                                Map<String, String> alipayMap = alipay.payV2(orderString, true);
                                Message msg = new Message();
                                // what 1 is the only code that handleMessage acts on.
                                msg.what = 1;
                                alipayMap.put("realPrice",
                                        ValueUtils.toDecimal(realPrice, 2));
                                alipayMap.put("orderNum", orderNum);
                                msg.obj = alipayMap;
                                payHandler.sendMessage(msg);
                            }
                        }).start();
                        isClick = false;
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        isClick = false;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {
                        isClick = false;
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a payment result still in the queue, so it cannot open OrderActivity after this
        // screen is gone.
        payHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Turns the payment result into navigation on the main thread. The weak reference lets the
     * activity be collected while a result is still pending.
     */
    static class PayResultHandler extends Handler {
        WeakReference<StationDetailsActivity> activityRef;

        PayResultHandler(StationDetailsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StationDetailsActivity detailsActivity = activityRef.get();
            // A result that arrives after the activity is gone is ignored.
            if (detailsActivity == null || detailsActivity.isDestroyed()) {
                return;
            }
            super.handleMessage(msg);
            if (msg.what == 1) {
                // resultStatus is read as an int and passed to OrderActivity with memo. This
                // screen then finishes, so back does not return to the booking form.
                Map<String, Object> map = ValueUtils.getValue(msg.obj, new HashMap<String, Object>());
                int resultStatus = ValueUtils.getInt(map.get("resultStatus"));
                Intent intent = new Intent(detailsActivity, OrderActivity.class);
                intent.putExtra("resultStatus", resultStatus);
                intent.putExtra("memo", ValueUtils.getString(map.get("memo")));
                detailsActivity.startActivity(intent);
                detailsActivity.finish();
            }
        }
    }
}
