/*
 * Result screen that shows its layout and toolbar, then closes itself half a second after each
 * onStart, which returns the user to the previous screen.
 */
package com.braviria.wp.ui.service;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;

public class ConferenceResultActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_result);

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("预约认证", toolbar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Handler is created in onStart on the main thread, so finish also runs on the main
        // thread after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }
}
