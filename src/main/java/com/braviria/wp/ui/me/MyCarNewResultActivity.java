/*
 * Shows the result of a vehicle registration request. The plate number comes from the launching
 * Intent and is placed in the status message. The screen always opens in the pending state and
 * closes itself three seconds after each onStart.
 */
package com.braviria.wp.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;

/**
 * 描述：申请车辆界面
 */

public class MyCarNewResultActivity extends BaseActivity {

    private TextView statusText;
    private ImageView resultImage;
    private TextView messageText;

    /**
     * Read from the "plateNumber" extra. If the extra is absent, string concatenation puts the
     * text "null" between the brackets of the message.
     */
    private String plateNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plate number is read before showPending runs, because showPending builds its message
        // from this field.
        plateNumber = getIntent().getStringExtra("plateNumber");
        setContentView(R.layout.activity_my_car_new_result);
        // initViews must come before showPending. The show methods write into the views found
        // there, and they would hit null references if the order were swapped.
        initViews();
        showPending();
    }

    /**
     * Uses the same message layout as showPending, with the approved icon and wording in place of
     * the waiting ones.
     */
    private void showApproved() {
        resultImage.setImageResource(R.mipmap.ic_blue_book_ok);
        statusText.setText("申请登记成功");

        String message = "您提交的车辆 [" + plateNumber + "]\n" + "登记申请已成功";
        messageText.setText(message);
    }

    private void showPending() {
        resultImage.setImageResource(R.mipmap.ic_blue_book_wait);
        statusText.setText("申请中");
        String message = "您提交的车辆 [" + plateNumber + "]\n" + "登记申请正在受理";
        messageText.setText(message);
    }

    private void initViews() {
        initToolbarOnBack("车辆登记结果", (Toolbar) findViewById(R.id.toolbar));

        resultImage = (ImageView) findViewById(R.id.a_my_car_new_result_iv);
        statusText = (TextView) findViewById(R.id.a_my_car_new_result_tv1);
        messageText = (TextView) findViewById(R.id.a_my_car_new_result_tv2);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen keeps the pending state set in onCreate (no outcome is passed in). The
        // Handler is created on the main thread, so finish() runs on it 3 s after each onStart,
        // long enough to read the result.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }
}
