/*
 * Registers a new car by a plate number entered through a bottom plate keyboard dialog. A checkbox
 * switches between 7- and 8-character plates: each switch clears the eight one-character cells and
 * plateNumber, shows or hides the eighth cell and gives the dialog the new length. The dialog's
 * second listener stores the entered plate in plateNumber and spreads it across the cells, and the
 * submit button checks its length before sending. On success a RefreshMessageEvent tagged
 * "MyCarNewActivity" is posted and the screen closes.
 */
package com.braviria.wp.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.widget.ButtomDialogPlateNumberView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyCarNewActivity extends BaseActivity {

    //弹出车牌键盘
    private ButtomDialogPlateNumberView plateNumberDialog;

    //车牌数字控件
    private TextView plateDigit1Tv, plateDigit2Tv, plateDigit3Tv, plateDigit4Tv, plateDigit5Tv, plateDigit6Tv,
            plateDigit7Tv, plateDigit8Tv;

    //车牌号
    private String plateNumber;

    //8位车牌
    private boolean isEightDigitPlate = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_car_new);
        initViews();
        initPlateDialog();
    }

    private void initViews() {
        initToolbarOnBack("车辆登记", (Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.a_my_car_new_btn).setOnClickListener(this);
        findViewById(R.id.a_my_car_new_plateNumber_layout).setOnClickListener(this);
        plateDigit1Tv = (TextView) findViewById(R.id.a_my_car_number_tv1);
        plateDigit2Tv = (TextView) findViewById(R.id.a_my_car_number_tv2);
        plateDigit3Tv = (TextView) findViewById(R.id.a_my_car_number_tv3);
        plateDigit4Tv = (TextView) findViewById(R.id.a_my_car_number_tv4);
        plateDigit5Tv = (TextView) findViewById(R.id.a_my_car_number_tv5);
        plateDigit6Tv = (TextView) findViewById(R.id.a_my_car_number_tv6);
        plateDigit7Tv = (TextView) findViewById(R.id.a_my_car_number_tv7);
        plateDigit8Tv = (TextView) findViewById(R.id.a_my_car_number_tv8);
        final View plateDigit8View = findViewById(R.id.a_my_car_number_view8);
        CheckBox plateCheckBox = (CheckBox) findViewById(R.id.a_my_car_new_checkbox);

        plateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every switch discards what was entered, so a plate typed for one length never
                // carries over to the other.
                plateDigit1Tv.setText("");
                plateDigit2Tv.setText("");
                plateDigit3Tv.setText("");
                plateDigit4Tv.setText("");
                plateDigit5Tv.setText("");
                plateDigit6Tv.setText("");
                plateDigit7Tv.setText("");
                plateDigit8Tv.setText("");
                plateNumber = "";
                if (isChecked){
                    isEightDigitPlate = true;
                    plateDigit8Tv.setVisibility(View.VISIBLE);
                    plateDigit8View.setVisibility(View.VISIBLE);
                    // The dialog is told to take 8 characters here and 7 in the unchecked branch.
                    plateNumberDialog.setAmount(8);
                }else {
                    isEightDigitPlate = false;
                    plateDigit8Tv.setVisibility(View.GONE);
                    plateDigit8View.setVisibility(View.GONE);
                    plateNumberDialog.setAmount(7);
                }
            }
        });

        // The default 7-character state is set directly because setChecked calls the listener only
        // when the checked state changes, so it would not run for a box that is already unchecked.
        isEightDigitPlate = false;
        plateDigit8Tv.setVisibility(View.GONE);
        plateDigit8View.setVisibility(View.GONE);

        plateCheckBox.setChecked(false);
    }

    private void initPlateDialog(){
        // The first listener passed is left empty; only the second one updates the screen. The
        // trailing 7 matches the amount used for the unchecked checkbox.
        plateNumberDialog = new ButtomDialogPlateNumberView(this, true, true, new ButtomDialogPlateNumberView.PlateNumberListener() {
            @Override
            public void getPlateNumber(String plate) {

            }
        },  new ButtomDialogPlateNumberView.PlateNumberListener() {
            @Override
            public void getPlateNumber(String plate) {
                // In 7-character mode a plate of 8 or more characters is ignored and the cells
                // keep their previous text; in 8-character mode any length is accepted.
                if (isEightDigitPlate || plate.length() < 8) {
                    plateDigit1Tv.setText("");
                    plateDigit2Tv.setText("");
                    plateDigit3Tv.setText("");
                    plateDigit4Tv.setText("");
                    plateDigit5Tv.setText("");
                    plateDigit6Tv.setText("");
                    plateDigit7Tv.setText("");
                    plateDigit8Tv.setText("");
                    plateNumber = plate;

                    // Cell i+1 gets character i; a 7-character plate fills cells 1 to 7 and leaves
                    // cell 8 blank. Characters after the eighth have no case, so they are not
                    // shown, though plateNumber keeps the whole string.
                    char[] plateChars = plate.toCharArray();
                    for (int i = 0; i < plateChars.length; i++) {
                        switch (i) {
                            case 0:
                                plateDigit1Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 1:
                                plateDigit2Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 2:
                                plateDigit3Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 3:
                                plateDigit4Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 4:
                                plateDigit5Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 5:
                                plateDigit6Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 6:
                                plateDigit7Tv.setText(plate.toCharArray(), i, 1);
                                break;
                            case 7:
                                plateDigit8Tv.setText(plate.toCharArray(), i, 1);
                                break;
                        }
                    }
                }
            }
        }, false,false,7);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_my_car_new_btn:
                // The required length follows the mode: at least 8 when isEightDigitPlate is set,
                // otherwise at least 7; a 6-character entry in 7-character mode is rejected.
                // Emptiness is checked first because nothing is stored until the dialog reports a
                // plate.
                if (isEightDigitPlate){
                    if (StringUtils.isEmpty(plateNumber) || plateNumber.length() < 8) {
                        toastGo("请输入正确的车牌号", Toast.LENGTH_SHORT);
                        return;
                    }
                }else {
                    if (StringUtils.isEmpty(plateNumber) || plateNumber.length() < 7) {
                        toastGo("请输入正确的车牌号", Toast.LENGTH_SHORT);
                        return;
                    }
                }

                submitCar();
                break;

            case R.id.a_my_car_new_plateNumber_layout:
                // The dialog is built once in initPlateDialog and shown again on each tap of the
                // plate area.
                plateNumberDialog.show();
                break;
        }
    }

    private void submitCar(){
        unSubscribe();
        // As on the other screens, unSubscribe is called before disposable is reassigned.
        disposable = Network.create().carmanageCreate(plateNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        // Posted before finishing; MyCarActivity shows a success toast for this
                        // tag.
                        EventBus.getDefault().post(new RefreshMessageEvent("MyCarNewActivity"));
                        MyCarNewActivity.this.finish();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        // Every error shows the timeout toast and leaves the screen open, so the
                        // entered plate remains for another submit.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
}
