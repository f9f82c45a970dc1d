// Stand-in for the headline ticker library: a one-line text view that shows the strings of
// setDatas one after another, every few seconds. b() starts the turning and a() stops it (the
// names the caller uses). The turns run on a Handler of its own: a View's removeCallbacks can't
// reach what was posted while attached once the view is detached, as a list row is when rebound.
package com.superluo.textbannerlibrary;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextBannerView extends TextView {
    private static final int INTERVAL = 3000;

    private final List<String> datas = new ArrayList<>();
    private int position;
    private a_2 listener;
    private final Handler handler = new Handler();

    private final Runnable shown = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.a(position);
            }
        }
    };

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            position = (position + 1) % datas.size();
            setText(datas.get(position));
            shown.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public TextBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && position < datas.size()) {
                    listener.a(datas.get(position), position);
                }
            }
        });
    }

    // Replaces any earlier strings and starts again from the first one.
    public void setDatas(List<String> datas) {
        this.datas.clear();
        this.datas.addAll(datas);
        position = 0;
        setText(this.datas.isEmpty() ? "" : this.datas.get(0));
        // Posted, so a listener set right after this call hears of the first line.
        handler.removeCallbacks(shown);
        if (!this.datas.isEmpty()) {
            handler.post(shown);
        }
        b();
    }

    public void setItemOnClickListener(a_2 listener) {
        this.listener = listener;
    }

    public void b() {
        handler.removeCallbacks(next);
        if (datas.size() > 1) {
            handler.postDelayed(next, INTERVAL);
        }
    }

    public void a() {
        handler.removeCallbacks(next);
    }
}
