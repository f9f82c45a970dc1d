/*
 * Shows a parking payment order and pays it through Alipay, then asks the server to confirm the
 * payment. The starting page passes the plate, park name, payment type and, for temporary parking,
 * the cost in yuan and the elapsed time. onCreate turns the cost into fen and requests a server
 * order whose order number and order string the Alipay call needs. A background thread runs the
 * Alipay call and hands its result map to the main-thread handler, which calls checkOrder with the
 * order number. The base class's isClick flag blocks a second payment until checkOrder finishes.
 */
package com.braviria.wp.ui.park;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 停车缴费订单页
 */
public class ParkingPayActivity extends BaseActivity {

  /**
   * Static and replaced in each onCreate; the payment thread posts its result through it.
   */
  private static PayHandler handler;
  private String typePay;
  private String carCode;
  private String parkName;
  private String parkTime;
  private String orderNum;
  private String orderString;
  /**
   * The charge kept in whole fen, the unit sent to chargeorderCreate.
   */
  private int    chargeMoneyFen; // 单位，分

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    typePay = intent.getStringExtra("typePay");
    carCode = intent.getStringExtra("carCode");
    parkName = intent.getStringExtra("name");
    String chargeMoneyYuan = intent.getStringExtra("chargeMoney");  // 单位，元
    // The yuan text is scaled by 100, so "2.50" becomes 250.00 before ValueUtils.getInt turns that
    // text into the int.
    BigDecimal fen = new BigDecimal(chargeMoneyYuan).multiply(new BigDecimal("100"));
    chargeMoneyFen = ValueUtils.getInt(fen.toString());
    parkTime = intent.getStringExtra("time");
    setContentView(R.layout.activity_parking_pay);
    initViews();
    // Creates the server order whose orderNum and orderString the Alipay call needs; without one
    // the Alipay button is disabled.
    loadChargeOrder();
    handler = new PayHandler(this);
  }

  private void loadChargeOrder() {
    unSubscribe();
    disposable = Network.create()
            .chargeorderCreate(carCode, chargeMoneyFen)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                Map<String, Object> payMap = ValueUtils.getValue(map.get("result"),
                        new HashMap<String, Object>());
                // Both are kept for the Alipay call: orderString is passed to payV2 and orderNum
                // is used to confirm the result.
                orderNum = ValueUtils.getString(payMap.get("orderNum"));
                orderString = ValueUtils.getString(payMap.get("orderString"));
              }

              @Override
              public void onFail(Map<String, Object> map) {
                super.onFail(map);
                // A rejected order disables the Alipay button, so no payment starts without an
                // order.
                findViewById(R.id.a_parking_pay_Alipay_btn).setEnabled(false);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                toastGo("网络连接超时", Toast.LENGTH_SHORT);
                findViewById(R.id.a_parking_pay_Alipay_btn).setEnabled(false);
              }
            });
  }

  private void initViews() {
    initToolbarOnBack("缴费订单", (Toolbar) findViewById(R.id.toolbar));
    TextView parkNameTv = (TextView) findViewById(R.id.a_parking_name_tv);
    TextView carCodeTv = (TextView) findViewById(R.id.a_parking_carCode_tv);
    TextView costTv = (TextView) findViewById(R.id.a_parking_cost_tv);
    parkNameTv.setText(parkName);
    carCodeTv.setText(carCode);
    // The fen amount goes back to yuan with two places, so 250 shows as 2.50.
    BigDecimal yuan = new BigDecimal(chargeMoneyFen).divide(new BigDecimal("100"), 2,
            BigDecimal.ROUND_HALF_UP);
    costTv.setText(ValueUtils.toDecimal(yuan, 2));

    TextView tv1 = (TextView) findViewById(R.id.a_parking_tv1);
    TextView tv2 = (TextView) findViewById(R.id.a_parking_tv2);
    TextView tv3 = (TextView) findViewById(R.id.a_parking_tv3);
    if ("1".equals(typePay)) {  // 包月缴费
      String accountName = App.getLoginUserName();
      // Names of more than 7 characters have positions 3 to 7 replaced by '*': "abcdefghijk"
      // becomes "abc*****ijk"; shorter names show unchanged.
      if (!StringUtils.isEmpty(accountName) && accountName.length() > 7) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < accountName.length(); i++) {
          char c = accountName.charAt(i);
          if (i >= 3 && i <= 7) {
            sb.append('*');
          } else {
            sb.append(c);
          }
        }
        accountName = sb.toString();
      }
      tv1.setText(accountName);
      tv2.setText("账户名");
      tv3.setText("停车包月费");
    } else if ("2".equals(typePay)) {  // 临时缴费
      tv1.setText(parkTime);
      tv2.setText("停车时间");
      tv3.setText("停车费用");
    }

    findViewById(R.id.a_parking_pay_Alipay_btn).setOnClickListener(this);
    findViewById(R.id.a_parking_pay_WeChat_btn).setOnClickListener(this);
    // Hidden, yet still wired to onClick, which shows only a notice that WeChat payment is not
    // supported.
    findViewById(R.id.a_parking_pay_WeChat_btn).setVisibility(View.INVISIBLE);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.a_parking_pay_Alipay_btn:
        startAlipayPay();
        break;
      case R.id.a_parking_pay_WeChat_btn:
        toastGo("暂不支持微信支付，请选择其他支付方式", Toast.LENGTH_SHORT);
        break;
      default:
        break;
    }
  }

  private void startAlipayPay() {
    // isClick stays true from here until checkOrder gets a response or an error, so repeated taps
    // only show a notice.
    if (isClick) {
      toastGo("订单处理中", Toast.LENGTH_SHORT);
      return;
    } else {
      isClick = true;
    }

    // payV2 blocks while the Alipay flow runs, so it is called off the main thread and its result
    // reaches the UI through the handler.
    new Thread(new Runnable() {
      @Override
      public void run() {
        PayTask alipay = new PayTask(ParkingPayActivity.this);
        Map<String, String> resultMap = alipay.payV2(orderString, true);
        Message message = new Message();
        message.what = 1;
        // The order number and amount are added to Alipay's result map because the handler only
        // receives that map.
        resultMap.put("chargeMoney", ValueUtils.toDecimal(chargeMoneyFen, 2));
        resultMap.put("orderNum", orderNum);
        message.obj = resultMap;
        handler.sendMessage(message);
      }
    }).start();
  }

  /**
   * 支付结果确认
   */
  private void checkOrder(String orderNum) {
    unSubscribe();
    disposable = Network.create()
            .chargeorderCheck(orderNum)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                // Cleared on success, failure and error alike so the user can try paying again.
                isClick = false;
                int result = ValueUtils.getInt(map.get("result"));
                // Only a result of 1 closes the page with a success toast; any other value leaves
                // the order on screen.
                if (result == 1) {  // 支付成功
                  toastGo("支付成功", Toast.LENGTH_LONG);
                  finish();
                }
              }

              @Override
              public void onFail(Map<String, Object> map) {
                super.onFail(map);
                isClick = false;
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                isClick = false;
              }
            });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops a pending Alipay result so it doesn't reach a finished page.
    handler.removeCallbacksAndMessages(null);
  }

  static class PayHandler extends Handler {

    WeakReference<ParkingPayActivity> activityRef;

    PayHandler(ParkingPayActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ParkingPayActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      super.handleMessage(msg);

      // Alipay's own status in the map is not read here; the server's answer from checkOrder
      // decides whether payment succeeded.
      if (msg.what == 1) { // 支付宝
        Map<String, Object> resultMap = ValueUtils.getValue(msg.obj, new HashMap<String, Object>());
        String orderNum = ValueUtils.getString(resultMap.get("orderNum"));
        // 向服务器确认支付结果
        activity.checkOrder(orderNum);
      }
    }
  }
}
