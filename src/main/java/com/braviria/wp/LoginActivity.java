/*
 * Login screen. It checks the trimmed user name and password, calls Network.doLogin on the IO
 * scheduler, and handles the reply on the main thread. On success it saves the token from the
 * reply's "result" entry and the user name through App, which also persists them. It then opens
 * MainActivity, or only finishes when the starting intent set App.syncLoginKey to true. The name
 * field is refilled from App on each onStart, and two links open registration and password
 * recovery.
 */
package com.braviria.wp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.login.ForgetPasswordActivity;
import com.braviria.wp.ui.login.Register01Activity;
import com.braviria.wp.utils.KeyboardUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class LoginActivity extends BaseActivity {
    private EditText userNameEdit;
    private EditText passwordEdit;
    /**
     * Read once from the intent and false when the extra is missing. It decides whether a
     * successful login opens MainActivity or only closes this screen.
     */
    private boolean isSyncLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isSyncLogin = getIntent().getBooleanExtra(App.syncLoginKey, false);
        setContentView(R.layout.activity_login);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String name = App.getLoginUserName();
        // Done in onStart rather than onCreate, so a name saved through App while this screen was
        // hidden is shown when it comes back. An empty stored name leaves whatever is already
        // typed in the field.
        if (!StringUtils.isEmpty(name)) {
            userNameEdit.setText(name);
        }
    }

    private void initViews() {
        findViewById(R.id.a_login_btn).setOnClickListener(this);
        findViewById(R.id.a_login_forget_tv).setOnClickListener(this);
        findViewById(R.id.a_login_register_tv).setOnClickListener(this);
        userNameEdit = findViewById(R.id.a_login_user_name_et);
        passwordEdit = findViewById(R.id.a_login_password_et);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.a_login_btn:
                KeyboardUtils.hideSoftInput(this);
                String name = userNameEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                // The checks run on trimmed text, so input made only of spaces is rejected. The
                // name is checked first, so at most one toast appears per tap.
                if (StringUtils.isEmpty(name)) {
                    toastGo("用户名不能为空", Toast.LENGTH_SHORT);
                    return;
                }
                if (StringUtils.isEmpty(password)) {
                    toastGo("密码不能为空", Toast.LENGTH_SHORT);
                    return;
                }

                login(name, password);
                break;
            case R.id.a_login_forget_tv:
                openForgetPassword();
                break;
            case R.id.a_login_register_tv:
                openRegister();
                break;
            default:
                break;
        }
    }

    private void openRegister() {
        startActivity(new Intent(this, Register01Activity.class));
    }

    private void openForgetPassword() {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    private void login(String userName, String password) {
        // unSubscribe runs before disposable is reassigned, so the handle of any earlier login
        // request goes through it instead of being overwritten.
        unSubscribe();
        disposable = Network.create()
                .doLogin(userName, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The token is saved through App, so SPUtils keeps it. On a later start,
                        // StartActivity sees a non-empty token and goes straight to MainActivity.
                        App.setLoginToken(ValueUtils.getString(map.get("result")));
                        App.setLoginUserName(userName);
                        if (!isSyncLogin) {
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                        // This screen finishes in both cases, so Back does not return to the login
                        // form.
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every throwable from the request reaches onConnectError, which shows the
                        // same toast whatever the cause.
                        onConnectError(throwable);
                    }

                    public void onConnectError(Throwable e) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }
}
