// Stand-in for the time/option picker library: a date picker of up to six wheels (year, month,
// day, hour, minute, second; setType chooses which show). Confirm hands the date to
// OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] MIN = {1900, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};

    private final OnTimeSelectListener listener;
    private final OnTimeSelectChangeListener changeListener;
    private final boolean[] type;
    private final NumberPicker[] wheels = new NumberPicker[6];
    private Calendar date;

    public TimePickerView(Context context, OnTimeSelectListener listener, OnTimeSelectChangeListener changeListener,
                          String title, int titleColor, boolean[] type, Calendar date, boolean outSideCancelable) {
        super(context, title, titleColor, outSideCancelable, false);
        this.listener = listener;
        this.changeListener = changeListener;
        this.type = type;
        this.date = date;
    }

    public void setDate(Calendar date) {
        this.date = (Calendar) date.clone();
        updateWheels();
    }

    @Override
    protected View createContent() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            wheels[i] = null;
            if (!type[i]) {
                continue;
            }
            NumberPicker wheel = new NumberPicker(context);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    onWheelChanged();
                }
            });
            wheels[i] = wheel;
            layout.addView(wheel);
        }
        updateWheels();
        return layout;
    }

    private void updateWheels() {
        for (int i = 0; i < 6; i++) {
            if (wheels[i] != null) {
                wheels[i].setMinValue(MIN[i]);
                wheels[i].setMaxValue(i == 2 ? date.getActualMaximum(Calendar.DAY_OF_MONTH) : MAX[i]);
                wheels[i].setValue(date.get(FIELDS[i]) + (i == 1 ? 1 : 0));
            }
        }
    }

    private void onWheelChanged() {
        // The day is set last, cut to the new month's length, so a month change never rolls over.
        int day = wheels[2] != null ? wheels[2].getValue() : date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (i != 2 && wheels[i] != null) {
                date.set(FIELDS[i], wheels[i].getValue() - (i == 1 ? 1 : 0));
            }
        }
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        updateWheels();
        if (changeListener != null) {
            changeListener.onTimeSelectChanged(date.getTime());
        }
    }

    @Override
    protected void onConfirm(View v) {
        // Hands over the Calendar's time, milliseconds included; the library parses its date back
        // from the wheels' formatted text, so its milliseconds are zero.
        listener.onTimeSelect(date.getTime(), v);
    }
}
