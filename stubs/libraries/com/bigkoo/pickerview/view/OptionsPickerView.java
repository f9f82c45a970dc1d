// Stand-in for the time/option picker library: up to three linked wheels of options (the second
// wheel's list depends on the first's choice, the third's on both). Items show by toString().
// Confirm hands the chosen indexes to OnOptionsSelectListener.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final OnOptionsSelectChangeListener changeListener;
    private final String[] labels;
    private final boolean centerLabel;
    private final boolean[] cyclic;
    private final boolean restoreItem;
    private final int[] selected;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<T> options1Items;
    private List<List<T>> options2Items;
    private List<List<List<T>>> options3Items;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, OnOptionsSelectChangeListener changeListener,
                             String title, int titleColor, String[] labels, boolean centerLabel, boolean[] cyclic,
                             int[] selected, boolean outSideCancelable, boolean isDialog, boolean restoreItem) {
        super(context, title, titleColor, outSideCancelable, isDialog);
        this.listener = listener;
        this.changeListener = changeListener;
        this.labels = labels;
        this.centerLabel = centerLabel;
        this.cyclic = cyclic;
        this.selected = selected;
        this.restoreItem = restoreItem;
    }

    /**
     * Only stores the lists: an open dialog keeps its wheels until the next show(), while the
     * library's setPicker refreshes its wheels at once.
     */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
    }

    @Override
    protected View createContent() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        Object[] lists = {options1Items, options2Items, options3Items};
        for (int i = 0; i < 3; i++) {
            wheels[i] = null;
            if (lists[i] == null) {
                continue;
            }
            final int index = i;
            NumberPicker wheel = new NumberPicker(context);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    onWheelChanged(index, newVal);
                }
            });
            wheels[i] = wheel;
            layout.addView(wheel);
            if (centerLabel && labels[i] != null) {
                TextView label = new TextView(context);
                label.setText(labels[i]);
                layout.addView(label);
            }
        }
        for (int i = 0; i < 3; i++) {
            fill(i);
        }
        return layout;
    }

    private List<T> itemsOf(int i) {
        if (i == 0) {
            return options1Items;
        }
        return i == 1 ? options2Items.get(selected[0]) : options3Items.get(selected[0]).get(selected[1]);
    }

    private void fill(int i) {
        NumberPicker wheel = wheels[i];
        if (wheel == null) {
            return;
        }
        List<T> items = itemsOf(i);
        String[] texts = new String[items.size()];
        for (int k = 0; k < texts.length; k++) {
            texts[k] = items.get(k) + (centerLabel || labels[i] == null ? "" : labels[i]);
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setWrapSelectorWheel(cyclic[i]);
        selected[i] = Math.min(selected[i], texts.length - 1);
        wheel.setValue(selected[i]);
    }

    private void onWheelChanged(int i, int value) {
        selected[i] = value;
        for (int j = i + 1; j < 3; j++) {
            if (restoreItem) {
                selected[j] = 0;
            }
            fill(j);
        }
        if (changeListener != null) {
            changeListener.onOptionsSelectChanged(selected[0], selected[1], selected[2]);
        }
    }

    @Override
    protected void onConfirm(View v) {
        listener.onOptionsSelect(selected[0], selected[1], selected[2], v);
    }
}
