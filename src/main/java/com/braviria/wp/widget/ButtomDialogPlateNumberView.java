/*
 * Bottom-sheet dialog with its own on-screen keyboard for typing a plate number into an EditText.
 * The constructor loads two label arrays and builds the view, and showCities and showNumber
 * relabel the same key buttons, with isShowNumber recording which set is showing. Each key press
 * appends that key's text up to amount characters, switches from city keys to number keys after
 * the first character, and passes the text to inputListener. Delete drops one character and,
 * unless the dialog is number-only, returns to city keys when the field empties. Confirm clears
 * the field, hands the text to confirmListener and dismisses.
 */
package com.braviria.wp.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.braviria.wp.R;
import com.braviria.wp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹窗式输入车牌
 */
public class ButtomDialogPlateNumberView extends Dialog {

    /**
     * Content inflated in the constructor and set as the dialog content in onCreate.
     */
    private View view;
    /**
     * Extra views that are visible only while the number keys are showing.
     */
    private View view1, view2;
    private EditText editText;
    /**
     * City key labels, indexed in parallel with btns; showCities reads cities[i] for every button,
     * so it needs an entry for each one.
     */
    private String[] cities;
    /**
     * Number key labels; while they show, buttons at or past its length are hidden.
     */
    private String[] number;
    private boolean iscancelable;
    private boolean cancelOnTouchOutside;
    private PlateNumberListener confirmListener;
    /**
     * confirmListener gets the final text on confirm; inputListener gets the text after every key
     * or delete.
     * Both are called without null checks.
     */
    private PlateNumberListener inputListener;
    /**
     * 是否只能输入数字和字母
     */
    private boolean isNumber = false;
    /**
     * 输入位数
     */
    private int amount = 8;
    /**
     * 是否设置内容
     */
    private boolean isSetEditText = true;
    /**
     * 是否显示数字键盘
     */
    private boolean isShowNumber = true;

    /**
     * All 38 key buttons in layout order, filled by initBtn; both label arrays map onto it by
     * index.
     */
    private List<Button> btns = new ArrayList<>();

    /**
     * @param context
     * @param iscancelable     是否可消失
     * @param cancelOnTouchOutside 是否点击外层隐藏或消失
     * @param confirmListener 监听输入的内容
     * @param isSetEditText    是否设置内容
     * @param isNumber         是否只显示数字键盘
     * @param amount           输入位数
     */
    public ButtomDialogPlateNumberView(Context context, boolean iscancelable, boolean cancelOnTouchOutside,
                                       PlateNumberListener confirmListener, PlateNumberListener inputListener, boolean isSetEditText, boolean isNumber, int amount) {
        super(context, R.style.Dialog_Animation_Bottom);
        this.iscancelable = iscancelable;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        this.isNumber = isNumber;
        this.amount = amount;
        this.confirmListener = confirmListener;
        this.inputListener = inputListener;
        this.isSetEditText = isSetEditText;
        // initData has to run first, because initView ends in showNumber or showCities, which read
        // the label arrays.
        this.initData(context);
        this.initView(context);
    }


    /**
     * 设置位数
     *
     * @param amount
     */
    public void setAmount(int amount) {
        // A new length clears the input and restarts on the first keyboard: the number keyboard
        // for number-only input, else the city keyboard.
        this.amount = amount;
        if (editText != null) {
            editText.setText("");
            if (isNumber) {
                this.showNumber();
            } else {
                this.showCities();
            }
        }
    }

    private void initData(Context context) {
        cities = context.getResources().getStringArray(R.array.plate_cities);
        number = context.getResources().getStringArray(R.array.plate_number);
    }

    private void initView(Context context) {
        // Inflated with no parent so onCreate can set it as the content.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_buttom_plate_number, null);
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        editText = view.findViewById(R.id.dialog_editText);
        Button btnSc = view.findViewById(R.id.btn_sc);
        Button btnQh = view.findViewById(R.id.btn_qh);
        Button btnQd = view.findViewById(R.id.btn_qd);

        btnSc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character of the trimmed text, so "AB12" becomes "AB1"; on
                // empty text nothing happens and inputListener is not called.
                String s = editText.getText().toString().trim();
                if (!StringUtils.isEmpty(s)) {
                    s = s.substring(0, s.length() - 1);
                    editText.setText(s);
                    // Goes back to the city keys once the field is emptied, except in number-only
                    // dialogs.
                    if (!isNumber && isShowNumber && StringUtils.isEmpty(editText.getText().toString().trim())) {
                        ButtomDialogPlateNumberView.this.showCities();
                    }
                    if (!isSetEditText) {
                        editText.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    inputListener.getPlateNumber(s);
                }
            }
        });

        btnQh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two key sets; this key is hidden in number-only dialogs.
                if (isShowNumber) {
                    ButtomDialogPlateNumberView.this.showCities();
                } else {
                    ButtomDialogPlateNumberView.this.showNumber();
                }
            }
        });

        btnQd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = editText.getText().toString().trim();
                // The trimmed text is captured first and the field cleared, so the listener may
                // receive an empty string and the next showing starts blank.
                editText.setText("");
                confirmListener.getPlateNumber(s);
                ButtomDialogPlateNumberView.this.dismiss();
            }
        });

        initBtn(view);

        // Number-only dialogs hide the switch key and start on the number keys; others start on
        // the city keys.
        if (isNumber) {
            btnQh.setVisibility(View.GONE);
            this.showNumber();
        } else {
            btnQh.setVisibility(View.VISIBLE);
            this.showCities();
        }
    }

    /**
     * 显示数字和字母
     */
    private void showNumber() {
        // Labels button i from number[i]; with a 30-entry number array, for example, buttons 30–37
        // would be set GONE.
        isShowNumber = true;
        for (int i = 0; i < btns.size(); i++) {
            Button button = btns.get(i);
            if (number.length < i + 1) {
                button.setVisibility(View.GONE);
            } else {
                button.setText(number[i]);
            }
        }
        view1.setVisibility(View.VISIBLE);
        view2.setVisibility(View.VISIBLE);
    }

    /**
     * 展示城市
     */
    private void showCities() {
        // Re-shows the buttons that showNumber hid (those past number.length) before relabelling
        // every button from cities.
        isShowNumber = false;
        for (int i = 0; i < btns.size(); i++) {
            Button button = btns.get(i);
            if (number.length < i + 1) {
                button.setVisibility(View.VISIBLE);
            }
            button.setText(cities[i]);
        }
        view1.setVisibility(View.GONE);
        view2.setVisibility(View.GONE);
    }

    /**
     * 点击
     */
    private void initBtn(View view) {
        // Cleared first so a repeat call does not list each key twice.
        btns.clear();
        btns.add((Button) view.findViewById(R.id.btn0_0));
        btns.add((Button) view.findViewById(R.id.btn0_1));
        btns.add((Button) view.findViewById(R.id.btn0_2));
        btns.add((Button) view.findViewById(R.id.btn0_3));
        btns.add((Button) view.findViewById(R.id.btn0_4));
        btns.add((Button) view.findViewById(R.id.btn0_5));
        btns.add((Button) view.findViewById(R.id.btn0_6));
        btns.add((Button) view.findViewById(R.id.btn0_7));
        btns.add((Button) view.findViewById(R.id.btn0_8));
        btns.add((Button) view.findViewById(R.id.btn0_9));
        btns.add((Button) view.findViewById(R.id.btn1_0));
        btns.add((Button) view.findViewById(R.id.btn1_1));
        btns.add((Button) view.findViewById(R.id.btn1_2));
        btns.add((Button) view.findViewById(R.id.btn1_3));
        btns.add((Button) view.findViewById(R.id.btn1_4));
        btns.add((Button) view.findViewById(R.id.btn1_5));
        btns.add((Button) view.findViewById(R.id.btn1_6));
        btns.add((Button) view.findViewById(R.id.btn1_7));
        btns.add((Button) view.findViewById(R.id.btn1_8));
        btns.add((Button) view.findViewById(R.id.btn1_9));
        btns.add((Button) view.findViewById(R.id.btn2_0));
        btns.add((Button) view.findViewById(R.id.btn2_1));
        btns.add((Button) view.findViewById(R.id.btn2_2));
        btns.add((Button) view.findViewById(R.id.btn2_3));
        btns.add((Button) view.findViewById(R.id.btn2_4));
        btns.add((Button) view.findViewById(R.id.btn2_5));
        btns.add((Button) view.findViewById(R.id.btn2_6));
        btns.add((Button) view.findViewById(R.id.btn2_7));
        btns.add((Button) view.findViewById(R.id.btn2_8));
        btns.add((Button) view.findViewById(R.id.btn3_0));
        btns.add((Button) view.findViewById(R.id.btn3_1));
        btns.add((Button) view.findViewById(R.id.btn3_2));
        btns.add((Button) view.findViewById(R.id.btn3_3));
        btns.add((Button) view.findViewById(R.id.btn3_4));
        btns.add((Button) view.findViewById(R.id.btn3_5));
        btns.add((Button) view.findViewById(R.id.btn3_6));
        btns.add((Button) view.findViewById(R.id.btn3_7));
        btns.add((Button) view.findViewById(R.id.btn3_8));


        //加入监听事件
        for (final Button btn : btns) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The candidate is the current trimmed text plus this key's label; with amount
                    // 8 and eight characters already typed, a ninth key press is ignored.
                    String s = editText.getText().toString().trim() + btn.getText().toString().trim();
                    if (s.length() > amount) {
                        return;
                    }
                    editText.setText(s);

                    // After the first character the keyboard moves from city keys to number keys.
                    if (!isShowNumber && editText.getText().toString().trim().length() == 1) {
                        showNumber();
                    }

                    if (!isSetEditText) {
                        editText.setTextColor(Color.parseColor("#FFFFFF"));
                    }

                    // inputListener sees the full text after every accepted key.
                    inputListener.getPlateNumber(s);
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        setCancelable(iscancelable);
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        // The window is pinned to the bottom at full width and content height, and the last call
        // removes the dim behind it.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        getWindow().setDimAmount(0f);
    }

    @Override
    public void show() {
        super.show();
        // The window animation is set after super.show, once the window is showing.
        getWindow().setWindowAnimations(R.style.Dialog_Animation_Bottom_Animation);
    }

    /**
     * 输入框监听
     */
    public interface PlateNumberListener {
        /**
         * Receives the trimmed plate text, which can be empty on confirm.
         */
        void getPlateNumber(String s);
    }

}
