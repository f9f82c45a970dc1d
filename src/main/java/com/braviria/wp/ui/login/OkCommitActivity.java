/*
 * Shows the confirmation layout that ForgetPasswordActivity opens after a successful reset, with
 * its toolbar set through initToolbarOnBack under the reset screen's title.
 */
package com.braviria.wp.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;

public class OkCommitActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok_commit);
        initToolbarOnBack("找回密码", (Toolbar) this.findViewById(R.id.toolbar));
    }
}
