/*
 * Four-tab bottom bar that inflates its layout into itself, highlights the tab at position 0 on
 * creation, and reports taps to a listener. onClick maps the tapped container to a position from 0
 * to 3 and asks the listener with both the new and the previous position. The text highlight moves
 * only if the listener accepts; otherwise currentPosition is restored. With no listener set, taps
 * still update currentPosition but the highlight never changes.
 */
package com.braviria.wp.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braviria.wp.R;

public class BottomLayout extends LinearLayout implements View.OnClickListener {

    private Context context;
    private View rl1, rl2, rl3, rl4;
    private TextView tv1, tv2, tv3, tv4;
    private OnItemClickListener listener;
    /**
     * Index 0–3 of the highlighted tab; starts at 0 to match the changeButtonStatus(0) call in
     * init.
     */
    private int currentPosition = 0;

    public BottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BottomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomLayout(Context context) {
        this(context, null, 0);
    }

    private void init(Context context) {
        this.context = context;
        // Inflating with this as root attaches the layout's children to this LinearLayout, which
        // is why the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_home_bottom, this);
        rl1 = findViewById(R.id.rl1);
        rl2 = findViewById(R.id.rl2);
        rl3 = findViewById(R.id.rl3);
        rl4 = findViewById(R.id.rl4);

        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);

        // Must follow the lookups above, because it writes to tv1–tv4.
        changeButtonStatus(0);
        setListener();
    }

    private void setListener() {
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl3.setOnClickListener(this);
        rl4.setOnClickListener(this);
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int lastPosition = currentPosition;
        // A click from any other view routed here falls to default and counts as position 0.
        currentPosition = 0;
        switch (v.getId()) {
            case R.id.rl1:
                currentPosition = 0;
                break;
            case R.id.rl2:
                currentPosition = 1;
                break;
            case R.id.rl3:
                currentPosition = 2;
                break;
            case R.id.rl4:
                currentPosition = 3;
                break;
            default:
        }

        // Without a listener the new position is kept but nothing is repainted, so currentPosition
        // and the highlight can disagree.
        if (listener == null) return;
        // The highlight moves only when the listener returns true; returning false leaves the old
        // tab highlighted and currentPosition back on it.
        if (listener.onItemClick(currentPosition, lastPosition)) {
            changeButtonStatus(currentPosition);
        } else {
            currentPosition = lastPosition;
        }
    }

    /**
     * Marks exactly one label by colour and selected state; a position outside 0–3 leaves all four
     * grey and unselected.
     */
    private void changeButtonStatus(int position) {
        int normalColor = Color.parseColor("#A3A5A8");
        int selectedColor = Color.parseColor("#3296FA");
        tv1.setTextColor(position == 0 ? selectedColor : normalColor);
        tv2.setTextColor(position == 1 ? selectedColor : normalColor);
        tv3.setTextColor(position == 2 ? selectedColor : normalColor);
        tv4.setTextColor(position == 3 ? selectedColor : normalColor);

        tv1.setSelected(position == 0);
        tv2.setSelected(position == 1);
        tv3.setSelected(position == 2);
        tv4.setSelected(position == 3);
    }


    public interface OnItemClickListener {
        /**
         * position is the tapped tab and lastPosition the one highlighted before the tap; return
         * true to accept the switch.
         */
        boolean onItemClick(int position, int lastPosition);
    }
}
