/*
 * Shows the current parking session for one of the user's cars: its plate, park address, space
 * number, elapsed time and charge. On start it chains requests: the parked-car list picks a car,
 * the park-name response starts a timer task, and that task asks the main-thread handler to query
 * the charge about once a minute. The charge response resyncs the duration and then loads the
 * space number. Between queries the timer increments the duration each tick and posts the
 * formatted time back through the same handler. A drop-down picks another car, a dialog binds a
 * space number to the plate, and the pay button opens the payment page.
 */
package com.braviria.wp.ui.park;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BindingListAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.ButtomDialogPlateNumberView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * 正在停车
 */
public class ParkingActivity extends BaseActivity {
  /**
   * Created on the main thread in onCreate, so the messages it receives are handled there; the
   * timer thread reaches the time label and the charge query only through it.
   */
  private static UiHandler handler;

  /**
   * Together these show the space number split in two: the first character in parkNumTv1 and the
   * rest in parkNumTv2.
   */
  private TextView         parkNumTv1;
  private TextView         parkNumTv2;
  private TextView         titleTv;
  private TextView         addressTv;

  private TextView         carCodeTv;
  private TextView         timeTv;
  private TextView         costTv;
  private Button           payBtn;

  /**
   * Replaced with a new task on each park-name response and handed to the base class's stop
   * helpers in onStop.
   */
  private TimerTask        timerTask;
  /**
   * One list object is shared with the drop-down adapter, so loadParkCars refills it in place
   * rather than replacing it.
   */
  private List<Map<String, Object>> carList;
  private PopupWindow      carPopup;
  private ButtomDialogPlateNumberView plateDialog;

  /**
   * The selected car's plate, used as the key for the charge, space and binding requests and
   * passed on to the payment page.
   */
  private String           carCode;
  private String           carUuid;
  private String           parkUuid;
  private String           address;
  private String           parkName;

  private String           spaceId;
  /**
   * The space binding's own request, so it and the charge and space queries don't cancel each other.
   */
  private Disposable       bindDisposable;

  /**
   * Written by the charge response on the main thread and incremented by the timer thread, hence
   * volatile.
   */
  private volatile long    durationSeconds; // 停车秒数
  /**
   * False until a charge response arrives, which keeps the timer from showing a time before the
   * server duration is known.
   */
  private volatile boolean chargeLoaded = false;    // 是否已获取计费信息
  /**
   * Set to 0 to force a charge query on the next timer tick; otherwise it holds the scheduled time
   * in ms of the last tick that requested one.
   */
  private volatile long    lastChargeQueryTime = 0; // 上次查询计费信息时间

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_parking);
    initCarList();
    initViews();
    initPlateDialog();
    initPopupWindow();
    // Created after the views exist, so a handler message always finds its labels; replaces the
    // handler of any earlier instance, since the field is static.
    handler = new UiHandler(this);
  }

  /**
   * 初始化车辆信息相关
   */
  private void initCarList() {
    carList = new ArrayList<>();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so the timer that onStop halts is rebuilt by the chain that follows.
    loadParkCars();
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopTimer();
    stopTask(timerTask);
  }

  private void loadParkCars() {
    // The car, park, charge and space requests all share the base class's disposable; each one
    // drops the previous subscription before assigning its own.
    unSubscribe();
    disposable = Network.create()
            .getparkcar()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                List<Map<String, Object>> list = ValueUtils.getValue(map.get("result"),
                        new ArrayList<Map<String, Object>>());
                // An empty or missing result leaves the old car, and no park-name request or timer
                // follows, so the time stays at its last value.
                if (list.size() > 0) {
                  carList.clear();
                  carList.addAll(list);
                  // The first car in the list becomes the selection only when none is chosen yet;
                  // a car picked from the drop-down survives a restart.
                  if (StringUtils.isEmpty(carCode)) {
                    Map<String, Object> carMap = list.get(0);
                    carCode = ValueUtils.getString(carMap.get("carCode"));
                    carUuid = ValueUtils.getString(carMap.get("uuid"));
                    parkUuid = ValueUtils.getString(carMap.get("parkUuid"));
                    titleTv.setText(carCode);
                    carCodeTv.setText(carCode);
                  }
                  loadParkName();
                }
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
              }
            });
  }

  private void loadParkName() {
    unSubscribe();
    disposable = Network.create()
            .getparkName()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                Map<String, Object> parkNameMap = ValueUtils.getValue(map.get("result"),
                        new HashMap<String, Object>());
                address = ValueUtils.getString(parkNameMap.get("address"));
                parkName = ValueUtils.getString(parkNameMap.get("parkName"));
                addressTv.setText(address);
                // Both are reset so the new task queries the charge on its first tick and shows no
                // time until that answer arrives.
                chargeLoaded = false;
                lastChargeQueryTime = 0;
                timerTask = new ElapsedTimerTask(ParkingActivity.this);
                // Passes an initial delay of 0 and a 1000 period to the base class's timer helper;
                // the task counts one second per tick.
                startTimer(timerTask, 0, 1000);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
              }
            });
  }

  /**
   * Run on the main thread at the timer task's request about once a minute. Each response resyncs
   * the duration and cost, then reads the space number.
   */
  private void loadChargeInfo() {
    unSubscribe();
    disposable = Network.create()
            .getchargeinfo(carCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                Map<String, Object> chargeMap = ValueUtils.getValue(map.get("result"),
                        new HashMap<String, Object>());
                // Overwrites whatever the timer has counted, so the shown time follows the server
                // each time the charge is queried.
                durationSeconds = ValueUtils.getLong(chargeMap.get("duration"));
                chargeLoaded = true;
                Float paidMoney = ValueUtils.getFloat(chargeMap.get("paidMoney"));
                // The amount arrives in fen and is shown in yuan, rounded half up to two places:
                // 250 becomes 2.50.
                BigDecimal costYuan = new BigDecimal(paidMoney).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                costTv.setText(ValueUtils.toDecimal(costYuan, 2));
                // The button turns blue and clickable only for a positive cost; a zero cost leaves
                // the gray, unclickable state set in initViews.
                if (costYuan.compareTo(BigDecimal.ZERO) > 0) {
                  payBtn.setBackgroundResource(R.drawable.bg_blue_r6);
                  payBtn.setClickable(true);
                }
                // Chained after the charge so the two requests never overlap on the shared
                // disposable.
                loadSpaceId();
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
              }
            });
  }

  private void loadSpaceId() {
    unSubscribe();
    disposable = Network.create()
            .carcdsprltQuery(carCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ConsumerNext<Map<String, Object>>(this) {
              @Override
              public void onSuccess(Map<String, Object> map) {
                Map<String, Object> spaceIdMap = ValueUtils.getValue(map.get("result"),
                        new HashMap<String, Object>());
                String spaceIdText = ValueUtils.getString(spaceIdMap.get("spaceId"));
                // Both halves are cleared first; an empty spaceId in the response leaves them
                // blank but keeps the previous spaceId field.
                parkNumTv1.setText("");
                parkNumTv2.setText("");
                if (!StringUtils.isEmpty(spaceIdText)) {
                  spaceId = spaceIdText;
                  if (!StringUtils.isEmpty(spaceId)) {
                    // "A123" is split into "A" in the first label and "123" in the second.
                    parkNumTv1.setText(spaceId.toCharArray(), 0, 1);
                    parkNumTv2.setText(spaceId.toCharArray(), 1, spaceId.length() - 1);
                  }
                }
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
              }
            });
  }

  private void initViews() {
    initToolbarOnBack("正在停车", (Toolbar) findViewById(R.id.toolbar));
    titleTv = (TextView) findViewById(R.id.title);
    titleTv.setOnClickListener(this);
    findViewById(R.id.a_parking_title_top_record_iv).setOnClickListener(this);

    findViewById(R.id.a_parking_dialog_layout).setOnClickListener(this);
    findViewById(R.id.a_parking_month_layout).setOnClickListener(this);
    payBtn = (Button) findViewById(R.id.a_parking_pay_btn);
    payBtn.setOnClickListener(this);
    // Starts gray and unclickable until a charge response reports a positive cost.
    payBtn.setBackgroundResource(R.drawable.bg_gray_r6);
    payBtn.setClickable(false);
    // Hidden, yet still wired to onClick, which opens monthly payment.
    findViewById(R.id.a_parking_month_layout).setVisibility(View.INVISIBLE);
    TextView parkListTv = (TextView) findViewById(R.id.a_parking_park_list_tv);
    parkListTv.setOnClickListener(this);
    // Underlines the text so it reads as a link to the park list.
    parkListTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

    parkNumTv1 = (TextView) findViewById(R.id.a_parking_parkNum_tv1);
    parkNumTv2 = (TextView) findViewById(R.id.a_parking_parkNum_tv2);
    addressTv = (TextView) findViewById(R.id.a_parking_address_tv);

    carCodeTv = (TextView) findViewById(R.id.a_parking_carCode_tv);
    timeTv = (TextView) findViewById(R.id.a_parking_time_tv);
    // Placeholder shown until the first timer tick after a charge response.
    timeTv.setText("00:00:00");
    costTv = (TextView) findViewById(R.id.a_parking_cost_tv);
  }

  private void initPlateDialog() {
    plateDialog = new ButtomDialogPlateNumberView(this, true, true,
            new ButtomDialogPlateNumberView.PlateNumberListener() {
              @Override
              public void getPlateNumber(String spaceIdText) {
                spaceId = spaceIdText;
                parkNumTv1.setText("");
                parkNumTv2.setText("");
                if (!StringUtils.isEmpty(spaceIdText)) {
                  parkNumTv1.setText(spaceIdText.toCharArray(), 0, 1);
                  parkNumTv2.setText(spaceIdText.toCharArray(), 1, spaceIdText.length() - 1);
                  bindSpaceId();
                }
              }
            }, new ButtomDialogPlateNumberView.PlateNumberListener() {
              @Override
              public void getPlateNumber(String plateNumber) {
              }
            }, true, true, 5);
  }

	private void bindSpaceId() {
		// Uses the spaceId and carCode current at call time, and keeps its own disposable, which
		// onDestroy disposes.
		bindDisposable = Network.create()
						.carcdsprltCreate(spaceId, carCode)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new ConsumerNext<Map<String, Object>>(this) {
							@Override
							public void onSuccess(Map<String, Object> map) {
								toastGo("车位车牌关联成功", Toast.LENGTH_SHORT);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
							}
						});
	}

  private void initPopupWindow() {
    int width = ScreenUtils.getScreenWidth(this);
    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this)
            .inflate(R.layout.view_popupwindow_layout_01, null, false);
    ListView lv = (ListView) linearLayout.findViewById(R.id.root_listview);
    // Rows show each car's carCode; the adapter reads the carList filled by loadParkCars.
    lv.setAdapter(new BindingListAdapter(carList, this, R.layout.item_popupwindow_warranty_type) {
      @Override
      public void bindView(BindingListAdapter.CachedViewHolder holder, Object object) {
        Map<String, Object> map = ValueUtils.getValue(object, new HashMap<String, Object>());
        holder.findTextView(R.id.i_popupwindow_warranty_type_tv)
              .setText(ValueUtils.getString(map.get("carCode")));
      }
    });
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switches the page to the tapped car; resetting lastChargeQueryTime makes the next timer
        // tick query that car's charge at once.
        Map<String, Object> carMap = ValueUtils.getValue(carList.get(position),
                new HashMap<String, Object>());
        carCode = ValueUtils.getString(carMap.get("carCode"));
        carUuid = ValueUtils.getString(carMap.get("uuid"));
        parkUuid = ValueUtils.getString(carMap.get("parkUuid"));
        titleTv.setText(carCode);
        carCodeTv.setText(carCode);
        lastChargeQueryTime = 0;
        carPopup.dismiss();
      }
    });
    carPopup = new PopupWindow(linearLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // A background drawable is set so the focusable popup can be dismissed by touching outside it.
    carPopup.setBackgroundDrawable(new BitmapDrawable());
    carPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.title:
        // Opens the car list just below the title.
        carPopup.showAsDropDown(titleTv, 0, 0);
        carPopup.update();
        break;
      case R.id.a_parking_title_top_record_iv:
        startActivity(new Intent(this, ParkRecordActivity.class));
        break;
      case R.id.a_parking_dialog_layout:
        plateDialog.show();
        break;
      case R.id.a_parking_month_layout:
        // Monthly payment is marked typePay "1" and sends no chargeMoney extra.
        Intent monthlyPayIntent = new Intent(this, ParkingPayActivity.class);
        monthlyPayIntent.putExtra("typePay", "1");
        monthlyPayIntent.putExtra("carCode", carCode);
        monthlyPayIntent.putExtra("name", parkName);
        startActivity(monthlyPayIntent);
        break;
      case R.id.a_parking_pay_btn:
        // The cost is read back from its label, so the check uses the yuan value the charge
        // response displayed.
        float cost = ValueUtils.getFloat(costTv.getText().toString().trim());
        if (cost > 0) {
          Intent payIntent = new Intent(this, ParkingPayActivity.class);
          // Temporary payment is marked typePay "2" and carries the displayed yuan cost and
          // elapsed time as text.
          payIntent.putExtra("typePay", "2");
          payIntent.putExtra("carCode", carCode);
          payIntent.putExtra("name", parkName);
          payIntent.putExtra("chargeMoney", costTv.getText().toString().trim());
          payIntent.putExtra("time", timeTv.getText().toString().trim());
          startActivity(payIntent);
        } else {
          toastGo("没有停车费用", Toast.LENGTH_SHORT);
        }
        break;
      case R.id.a_parking_park_list_tv:
        startActivity(new Intent(this, ParkActivity.class));
        break;
      default:
        break;
    }
  }

  /**
   * 显示已停车时长
   * @param seconds 停车秒数
   */
  private void showElapsedTime(long seconds) {
    // 3725 seconds gives hour 1, temp 125, minut 2 and second 5.
    long hour = seconds / 3600;
    long temp = seconds % 3600;
    long minut = temp / 60;
    long second = temp % 60;
    // Each part of one character gets a leading "0", so 3725 reads "01:02:05"; hours above 99 keep
    // all their digits.
    String showText = (ValueUtils.toDecimal(hour, 0).length() == 1 ? "0" +
                ValueUtils.toDecimal(hour, 0) : ValueUtils.toDecimal(hour, 0)) + ":" +
            (ValueUtils.toDecimal(minut, 0).length() == 1 ? "0" +
                    ValueUtils.toDecimal(minut, 0) : ValueUtils.toDecimal(minut, 0)) + ":" +
            (ValueUtils.toDecimal(second, 0).length() == 1 ? "0" +
                    ValueUtils.toDecimal(second, 0) : ValueUtils.toDecimal(second, 0));
    // Called from the timer thread, so the text goes to the main thread as a what 0 message rather
    // than touching timeTv here.
    Message msg = new Message();
    msg.what = 0;
    msg.obj = showText;
    handler.sendMessage(msg);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops pending time and charge messages so none reach a finished activity.
    handler.removeCallbacksAndMessages(null);
    if (bindDisposable != null) {
      bindDisposable.dispose();
    }
  }

  /**
   * Handles two message codes on the main thread: 0 sets the time label from msg.obj and 1 runs
   * loadChargeInfo.
   */
  static class UiHandler extends Handler {

    /**
     * Held weakly so pending messages don't keep a destroyed activity alive; handleMessage returns
     * quietly once it is cleared.
     */
    WeakReference<ParkingActivity> activityRef;

    UiHandler(ParkingActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      ParkingActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      super.handleMessage(msg);
      if (msg.what == 0) {
        activity.timeTv.setText(ValueUtils.getString(msg.obj));
      } else if (msg.what == 1) {
        activity.loadChargeInfo();
      }
    }
  }

  /**
   * 计时器任务
   */
  static class ElapsedTimerTask extends TimerTask {

    /**
     * Held weakly so the scheduled task doesn't keep the activity in memory.
     */
    WeakReference<ParkingActivity> activityRef;

    ElapsedTimerTask(ParkingActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
      ParkingActivity activity = activityRef.get();
      // The scheduled start of this tick in ms, compared with the last query time to space charge
      // queries at least 60000 ms apart.
      long nowTime = scheduledExecutionTime();
      if (activity.lastChargeQueryTime == 0 || nowTime - activity.lastChargeQueryTime >= 1000*60) {
        activity.lastChargeQueryTime = scheduledExecutionTime();
        // The query assigns the shared disposable, so it runs on the main thread.
        handler.sendEmptyMessage(1);
      }

      // Post-increment shows the current count and then adds one, so a server duration of 3725
      // shows 01:02:05 and the next tick shows 01:02:06.
      if (activity.chargeLoaded) {
        activity.showElapsedTime(activity.durationSeconds++);
      }
    }
  }
}
