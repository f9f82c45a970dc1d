/*
 * Shows the about screen: a toolbar with back navigation titled "关于" and a label that reads the
 * app version from App.appVersion, prefixed with "版本号 V".
 */
package com.braviria.wp.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    //版本号
    private TextView versionTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    private void initViews() {
        initToolbarOnBack("关于", (Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.a_about_tv).setOnClickListener(this);
        // The a_about_tv view gets a click listener but is then made INVISIBLE, so it still takes
        // up its place in the layout while showing nothing.
        findViewById(R.id.a_about_tv).setVisibility(View.INVISIBLE);

        versionTextView = (TextView) findViewById(R.id.a_about_vrcb_tv);
        String versionText = "版本号 V" + App.appVersion;
        versionTextView.setText(versionText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
