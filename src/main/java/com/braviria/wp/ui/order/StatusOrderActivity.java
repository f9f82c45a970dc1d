/*
 * Shows the payment state of one order. onCreate reads the order number, status and price from the
 * launching intent and binds the views. onStart then sends queryalipayorder with the order number,
 * and the result code in the reply picks the status label, the icon and the two description lines.
 * The button closes the screen.
 */
package com.braviria.wp.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class StatusOrderActivity extends BaseActivity {

    /**
     * Taken from the "number" extra and null if the intent lacks it; it is sent in the query and
     * shown in the first description line.
     */
    private String orderNumber;
    private int orderStatus;
    private String realPrice;
    /**
     * These four views are bound in initViews during onCreate, before onStart can start the query
     * whose callback fills them.
     */
    private ImageView statusImage;
    private TextView statusTypeText;
    private TextView statusDesc1;
    private TextView statusDesc2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        orderNumber = intent.getStringExtra("number");
        // The status the caller knew; the screen shows the one that the server answers.
        orderStatus = intent.getIntExtra("status",-1);
        realPrice = intent.getStringExtra("realPrice");
        // The layout must be set before initViews, because findViewById only finds views in the
        // content set here.
        setContentView(R.layout.activity_status_order);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The query runs in onStart rather than onCreate, so the status is requested again each
        // time the screen comes back into view.
        queryOrderStatus();
    }

    /**
     * 请求当前定单的支付情况
     */
    private void queryOrderStatus() {
        // onStart can run many times, so unSubscribe is called before each new request is stored
        // in disposable.
        unSubscribe();
        disposable = Network.create().queryalipayorder(orderNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new ConsumerNext<Map<String, Object>>(this) {
                            // There is no onFail override here, so a server failure is handled by
                            // ConsumerNext alone, and these views keep what they showed before.
                            @Override
                            public void onSuccess(Map<String, Object> response) {
                                // For example, a result of 1 shows 已支付 with the book icon, while 7
                                // falls to the default branch.
                                int payStatus = ValueUtils.getInt(response.get("result"));
                                // These two texts are kept for codes 0 to 6 and replaced only in
                                // the default branch.
                                String desc1Text="您提交的订单 [" + orderNumber + " ]";
                                String desc2Text="请在订单列表查询支付状态";
                                // The label and icon follow the status that the server answered.
                                switch (payStatus){
                                    case 0:
                                    {
                                        statusTypeText.setText("待支付");
                                        // Codes 0, 4, 5 and 6 use the unpaid icon; codes 1, 2 and
                                        // 3 use the book icon.
                                        statusImage.setImageResource(R.mipmap.ic_blue_order_unpaid);
                                    }
                                    break;
                                    case 1:
                                    {
                                        statusTypeText.setText("已支付");
                                        statusImage.setImageResource(R.mipmap.ic_blue_book_ok);
                                    }
                                    break;
                                    case 2:
                                    {
                                        statusTypeText.setText("已确认");
                                        statusImage.setImageResource(R.mipmap.ic_blue_book_ok);
                                    }
                                    break;
                                    case 3:
                                    {
                                        statusTypeText.setText("已完成");
                                        statusImage.setImageResource(R.mipmap.ic_blue_book_ok);
                                    }
                                    break;
                                    case 4:
                                    {
                                        statusTypeText.setText("退款中");
                                        statusImage.setImageResource(R.mipmap.ic_blue_order_unpaid);
                                    }
                                    break;
                                    case 5:
                                    {
                                        statusTypeText.setText("已退款");
                                        statusImage.setImageResource(R.mipmap.ic_blue_order_unpaid);
                                    }
                                    break;
                                    case 6:
                                    {
                                        statusTypeText.setText("已取消");
                                        statusImage.setImageResource(R.mipmap.ic_blue_order_unpaid);
                                    }
                                    break;
                                    // Any other value shows the exception icon and swaps both
                                    // description lines.
                                    default:
                                    {
                                        statusTypeText.setText("支付异常");
                                        statusImage.setImageResource(R.mipmap.ic_blue_order_exception);
                                        desc1Text="支付正在处理中";
                                        desc2Text="请联系客服处理";
                                    }
                                }
                                // Both lines are written after the switch, so every answer
                                // replaces the text from the layout.
                                statusDesc1.setText(desc1Text);
                                statusDesc2.setText(desc2Text);
                            }
                        }
                        ,new Consumer<Throwable>() {
                    // A thrown error leaves the status views as the layout set them and says so.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initViews() {
        // The title and toolbar handling come from BaseActivity's initToolbarOnBack.
        initToolbarOnBack("订单支付", (Toolbar) findViewById(R.id.toolbar));
        statusImage = (ImageView) findViewById(R.id.a_order_status_iv);
        statusTypeText = (TextView) findViewById(R.id.a_order_status_type_tv);
        statusDesc1 = (TextView) findViewById(R.id.a_order_status_desc_tv1);
        statusDesc2 = (TextView) findViewById(R.id.a_order_status_desc_tv2);
        Button button = (Button) findViewById(R.id.a_status_order_btn);
        // The activity itself is the listener, and onClick tells this button apart by its id.
        button.setOnClickListener(this);
        button.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * 控件的统一点击事件响应
     */
    @Override
    public void onClick(View view) {
        // Only the status button is handled; it ends this screen and returns to the one beneath
        // it.
        if (view.getId() == R.id.a_status_order_btn) {
            finish();
        }
    }
}
