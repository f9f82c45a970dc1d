/*
 * Changes the password using the old one plus a new one typed twice. onClick checks the inputs in
 * order and calls changePassword only when every check passes. On success it posts a
 * RefreshMessageEvent named after this class, which closes the account screen, clears the stored
 * token and password, opens LoginActivity, and finishes.
 */
package com.braviria.wp.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.KeyboardUtils;
import com.braviria.wp.utils.StringUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：通过原密码修改密码
 */

public class PasswordByPasswordActivity extends BaseActivity {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_by_password);
        initViews();
    }

    private void initViews() {
        initToolbarOnBack("修改密码", (Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.a_passwrord_btn).setOnClickListener(this);
        oldPasswordEdit = (EditText) findViewById(R.id.a_passwrord_old_passwrod_et);
        newPasswordEdit = (EditText) findViewById(R.id.a_passwrord_new_passwrod_et1);
        confirmPasswordEdit = (EditText) findViewById(R.id.a_passwrord_new_passwrod_et2);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.a_passwrord_btn) {
            KeyboardUtils.hideSoftInput(this);
            // All three inputs are trimmed. A spaces-only entry counts as empty, and leading or
            // trailing spaces never reach the server.
            String oldPassword = oldPasswordEdit.getText().toString().trim();
            String newPassword = newPasswordEdit.getText().toString().trim();
            String confirmPassword = confirmPasswordEdit.getText().toString().trim();

            // The first failing check shows its toast and returns. For example, old "a1", new
            // "abc" and confirm "abd" pass the two emptiness checks and stop at "密码不一致".
            if (StringUtils.isEmpty(oldPassword)) {
                toastGo("请输入原密码", Toast.LENGTH_SHORT);
                return;

            }
            if(StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmPassword)) {
                toastGo("新密码不能为空", Toast.LENGTH_SHORT);
                return;
            }
            if (!newPassword.equals(confirmPassword)) {
                toastGo("密码不一致", Toast.LENGTH_SHORT);
                return;
            }
            changePassword(oldPassword, newPassword);
        }
    }

    private void changePassword(String oldPassword, String newPassword) {
        // Cancels any earlier request, so repeated taps leave only the latest change in flight.
        unSubscribe();
        disposable = Network.create().fogPwdByOld(oldPassword, newPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        toastGo("密码修改成功", Toast.LENGTH_SHORT);
                        // The event is posted before finish, so the account screen that opened
                        // this one closes as well.
                        EventBus.getDefault().post(new RefreshMessageEvent("PasswordByPasswordActivity"));
                        // The stored token and password are set to empty strings before
                        // LoginActivity opens.
                        App.setLoginToken("");
                        App.setLoginUserPassword("");
                        Intent intent = new Intent(PasswordByPasswordActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });

    }

}
