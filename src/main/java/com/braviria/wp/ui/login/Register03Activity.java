/*
 * Sets the password as the last registration step, using the garden uuid, real name, phone and SMS
 * code handed over in the intent. The form only checks that both password fields are filled and
 * match, then sends everything in one registration request; success shows the server's message,
 * stores the phone as the login name and closes the screen.
 */
package com.braviria.wp.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class Register03Activity extends BaseActivity {

    /**
     * Filled from the extras garden, name, phone and code in onCreate; an absent extra leaves
     * null, which is passed to the request unchanged.
     */
    private String gardenId, realName, phone, captchaCode;
    private EditText password1Et, password2Et;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        gardenId = intent.getStringExtra("garden");
        realName = intent.getStringExtra("name");
        phone = intent.getStringExtra("phone");
        captchaCode = intent.getStringExtra("code");
        setContentView(R.layout.activity_register_03);
        initViews();
    }

    private void initViews() {
        initToolbarOnBack("设置密码", (Toolbar) this.findViewById(R.id.toolbar));
        // 确定注册
        this.findViewById(R.id.a_register03_btn).setOnClickListener(this);

        // 密码输入框
        password1Et = this.findViewById(R.id.a_register03_password_et1);
        // 重复密码输入框
        password2Et = this.findViewById(R.id.a_register03_password_et2);
    }

    @Override
    public void onClick(View view) {
        // 确定注册
        if (view.getId() == R.id.a_register03_btn) {
            // 密码验证
            String password1 = password1Et.getText().toString().trim();
            String password2 = password2Et.getText().toString().trim();
            // Both fields must be non-empty after trimming and then equal; only then is the
            // request made.
            if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                toastGo("请输入密码", Toast.LENGTH_SHORT);
                return;
            }
            // 密码一致验证
            if (!password1.equals(password2)) {
                toastGo("两次密码不一致", Toast.LENGTH_SHORT);
                return;
            }
            register(password1);
        }
    }

    private void register(String password) {
        // 取消原有网络请求
        unSubscribe();
        // registy receives phone before realName and password before captchaCode; the call runs on
        // io with results on the main thread.
        disposable = Network.createCookie().registy(gardenId, phone, realName, password, captchaCode).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                String msg = ValueUtils.getString(map.get("msg"));
                toastGo(msg, Toast.LENGTH_SHORT);
                // The phone from the intent becomes the stored login user name before the screen
                // closes.
                App.setLoginUserName(phone);
                Register03Activity.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any thrown error shows the same timeout toast and leaves the screen open.
                toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
        });
    }

}
