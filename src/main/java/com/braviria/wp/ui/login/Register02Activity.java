/*
 * Collects the registration form for the garden uuid passed in by the previous screen: real name,
 * phone, SMS code and a password typed twice. The code button sends an SMS code and runs a
 * countdown: a TimerTask steps the count and posts messages to a static Handler that updates the
 * button on the main thread, with the sending flag deciding when the countdown ends. Submitting
 * validates the fields in order and sends them in one registration request; success stores the
 * phone as the login name and closes the screen. A text link opens the registration agreement.
 */
package com.braviria.wp.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.RulesExplainActivity;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TimerTask;

public class Register02Activity extends BaseActivity {

    /**
     * Garden uuid from the intent extra garden; null if the extra is absent, and sent as is.
     */
    private String garden;

    private EditText nameEt, phoneEt, captchaEt, password1Et, password2Et;
    private TextView captchaTv;

    /**
     * True from a code request until the countdown ends or the send fails; blocks repeat taps on
     * the code button.
     */
    private boolean sending;
    /**
     * Countdown steps left, from 60 down; only the handler's reset message restores 60.
     */
    private double countdown = 60;
    private CaptchaTask captchaTask;
    /**
     * Static so the static task can reach it; replaced in each onCreate with one bound weakly to
     * the newest instance.
     */
    private static CaptchaHandler captchaHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        garden = this.getIntent().getStringExtra("garden");
        setContentView(R.layout.activity_register_02);
        initViews();
        // Created on the main thread, so its messages are handled there; it must exist before the
        // first code request starts the timer.
        captchaHandler = new CaptchaHandler(this);
    }

    private void initViews() {
        initToolbarOnBack("注册", (Toolbar) this.findViewById(R.id.toolbar));
        // 确定注册
        this.findViewById(R.id.a_register02_btn).setOnClickListener(this);

        // 注册协议
        this.findViewById(R.id.a_register02_protocols_tv).setOnClickListener(this);

        // 真实姓名输入框
        nameEt = this.findViewById(R.id.a_register02_name_et);
        // 手机号码
        phoneEt = this.findViewById(R.id.a_register02_phone_et);

        // 验证码
        captchaEt = this.findViewById(R.id.a_register02_captcha_et);
        // 获取验证码按钮
        captchaTv = this.findViewById(R.id.a_register02_captcha_tv);
        captchaTv.setOnClickListener(this);

        // 密码输入框
        password1Et = this.findViewById(R.id.a_register03_password_et1);
        // 重复密码输入框
        password2Et = this.findViewById(R.id.a_register03_password_et2);
    }

    @Override
    public void onClick(View view) {
        // Read before the switch because both the submit and the code buttons need it.
        String phone = phoneEt.getText().toString().trim();
        switch (view.getId()) {
            // 确定注册
            case R.id.a_register02_btn:
                // 验证输入信息
                String name = nameEt.getText().toString().trim();
                // 真实姓名验证
                if (StringUtils.isEmpty(name)) {
                    toastGo("请输入您的真实姓名", Toast.LENGTH_SHORT);
                    return;
                }
                // 手机号码验证
                if (StringUtils.isEmpty(phone)) {
                    toastGo("请输入注册手机号码", Toast.LENGTH_SHORT);
                    return;
                }
                // 验证码验证
                String captcha = captchaEt.getText().toString().trim();
                if (StringUtils.isEmpty(captcha)) {
                    toastGo("请输入验证码", Toast.LENGTH_SHORT);
                    return;
                }
                // 密码验证
                String password1 = password1Et.getText().toString().trim();
                String password2 = password2Et.getText().toString().trim();
                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    toastGo("请输入密码", Toast.LENGTH_SHORT);
                    return;
                }
                // 密码一致验证
                if (!password1.equals(password2)) {
                    toastGo("两次密码不一致", Toast.LENGTH_SHORT);
                    return;
                }
                register(garden, name, phone, captcha, password1);
                break;
            // 获取验证码
            case R.id.a_register02_captcha_tv:
                // 手机号码验证
                if (StringUtils.isEmpty(phone)) {
                    toastGo("请输入注册手机号码", Toast.LENGTH_SHORT);
                    // break ends onClick here just as return would, since nothing follows the
                    // switch.
                    break;
                }
                // Taps during a running countdown do nothing, so the timer is not restarted and no
                // second code is sent.
                if (sending) {
                    break;
                }
                sendCaptcha(phone);
                break;
            // 注册协议
            case R.id.a_register02_protocols_tv:
                Intent intent = new Intent(this, RulesExplainActivity.class);
                // Passes the agreement title under the key name.
                intent.putExtra("name", "注册协议");
                this.startActivity(intent);
                break;
        }
    }

    private void register(String garden, String name, String phone, String captcha, String password) {
        // 取消原有网络请求
        unSubscribe();
        // registy takes phone before name and password before captcha, unlike this method's
        // parameter order; the request runs on io and reports on the main thread.
        disposable = Network.createCookie().registy(garden, phone, name, password, captcha).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                // The toast shows the server's msg text rather than a fixed string.
                String msg = ValueUtils.getString(map.get("msg"));
                toastGo(msg, Toast.LENGTH_SHORT);
                // Stores the registered phone through App.setLoginUserName before the screen
                // closes.
                App.setLoginUserName(phone);
                Register02Activity.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Every thrown error shows the same timeout toast and the form stays open for
                // another try.
                toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
        });
    }

    private void sendCaptcha(String phone) {
        // 取消原有网络请求
        unSubscribe();

        // Set before the timer starts because the first run checks it; if false, the first tick
        // would end the countdown at once.
        sending = true;
        // 倒计时器
        captchaTask = new CaptchaTask(this);
        // Started with 0 and 1000 as timing arguments; each run is one step, so 60 runs bring
        // countdown to 0 and the next run resets the button.
        this.startTimer(captchaTask, 0, 1000);

        disposable = Network.createCookie().sendMsg(phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                toastGo("验证码发送成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFail(Map<String, Object> map) {
                super.onFail(map);
                // Clearing sending makes the next tick end the countdown, e.g. a failure at 55
                // shows the resend label with the count back at 60.
                sending = false;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A thrown error ends the countdown the same way, without a toast.
                sending = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued countdown messages and stops the task so nothing updates a destroyed
        // screen.
        captchaHandler.removeCallbacksAndMessages(null);
        this.stopTask(captchaTask);
    }

    /**
     * Changes only the count and flags; display goes through captchaHandler as message 1 (show
     * count) or 0 (reset).
     */
    static class CaptchaTask extends TimerTask {
        WeakReference<Register02Activity> activityRef;

        CaptchaTask(Register02Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Register02Activity activity = activityRef.get();
            // Continues while steps remain and a send is in progress; either condition failing
            // ends the countdown.
            if (activity.countdown > 0 && activity.sending) {
                activity.countdown--;
                captchaHandler.sendEmptyMessage(1);
            } else {
                // Stops timer and task and clears sending so a new code can be requested, then
                // posts the reset.
                activity.stopTimer();
                activity.stopTask(activity.captchaTask);
                activity.sending = false;
                captchaHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Handles messages on the thread that created it, the main thread in onCreate, so the view
     * changes below happen there.
     */
    static class CaptchaHandler extends Handler {
        WeakReference<Register02Activity> activityRef;

        CaptchaHandler(Register02Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A cleared weak reference makes the dereference below throw; the catch logs it
                // under TimerHandler.
                Register02Activity activity = activityRef.get();
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        activity.captchaTv.setText("重新发送");
                        activity.countdown = 60;
                        activity.captchaTv.setEnabled(true);
                        break;
                    case 1:
                        // The button stays disabled; e.g. after the first tick countdown is 59,
                        // shown through ValueUtils.toDecimal with 0 as its second argument plus a
                        // suffix.
                        activity.captchaTv.setEnabled(false);
                        String msgText = ValueUtils.toDecimal(activity.countdown, 0) + "秒";
                        activity.captchaTv.setText(msgText);
                        break;
                }
            } catch (Exception e) {
                Log.d("TimerHandler", e.getMessage());
            }
        }
    }
}
