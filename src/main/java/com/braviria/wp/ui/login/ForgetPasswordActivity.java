/*
 * Lets a user reset a password by phone number: one button requests an SMS code and starts a
 * countdown on the code button, and another validates the inputs and submits phone, code and new
 * password. The countdown is split between a TimerTask, which steps the count and posts messages,
 * and a static Handler created in onCreate, which updates the button on the main thread. The
 * sending flag links the two, and a failed send clears it so the next tick ends the countdown. A
 * successful reset opens OkCommitActivity and closes this screen.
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
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TimerTask;

public class ForgetPasswordActivity extends BaseActivity {

    private EditText phoneEt, captchaEt, password1Et, password2Et;
    private TextView captchaTv;

    /**
     * True from the moment a code is requested until the countdown ends or the send fails; while
     * true, taps on the code button are ignored.
     */
    private boolean sending;
    /**
     * Countdown steps left, starting at 60; CaptchaTask decrements it and only the handler's reset
     * message puts it back to 60.
     */
    private double countdown = 60;
    private CaptchaTask captchaTask;
    /**
     * Static so the static CaptchaTask can post to it; each onCreate replaces it with a handler
     * bound weakly to the newest instance.
     */
    private static CaptchaHandler captchaHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initViews();
        // App.setCookie is called with an empty string when the screen opens, before either
        // request below goes through Network.createCookie().
        App.setCookie("");
        // Created on the main thread here, so its messages are handled there; it must exist before
        // the first code request starts the timer that posts to it.
        captchaHandler = new CaptchaHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void initViews() {
        initToolbarOnBack("找回密码", (Toolbar) this.findViewById(R.id.toolbar));
        // 确定找回
        this.findViewById(R.id.a_forget_btn).setOnClickListener(this);

        // 手机号码
        phoneEt = this.findViewById(R.id.a_forget_phone_et);

        // 验证码
        captchaEt = this.findViewById(R.id.a_forget_captcha_et);
        // 获取验证码按钮
        captchaTv = this.findViewById(R.id.a_forget_captcha_tv);
        captchaTv.setOnClickListener(this);

        // 密码输入框
        password1Et = this.findViewById(R.id.a_forget_password_et1);
        // 重复密码输入框
        password2Et = this.findViewById(R.id.a_forget_password_et2);
    }

    @Override
    public void onClick(View view) {
        // Read before the switch because both the submit and the code buttons need it.
        String phone = phoneEt.getText().toString().trim();
        switch (view.getId()) {
            // 确定找回
            case R.id.a_forget_btn:
                // 验证输入信息
                String captcha = captchaEt.getText().toString().trim();
                String password1 = password1Et.getText().toString().trim();
                String password2 = password2Et.getText().toString().trim();
                // 手机号码验证
                if (StringUtils.isEmpty(phone)) {
                    // Checks run in the order phone, code, both passwords, match; the first
                    // failure shows its toast and returns without any request.
                    toastGo("请输入注册手机号码", Toast.LENGTH_SHORT);
                    return;
                }
                // 验证码验证
                if (StringUtils.isEmpty(captcha)) {
                    toastGo("请输入验证码", Toast.LENGTH_SHORT);
                    return;
                }
                // 密码验证
                if (StringUtils.isEmpty(password1) || StringUtils.isEmpty(password2)) {
                    toastGo("请输入新密码", Toast.LENGTH_SHORT);
                    return;
                }
                // 密码一致验证
                if (!password1.equals(password2)) {
                    // Compared after trimming, so values that differ only in leading or trailing
                    // spaces count as equal.
                    toastGo("两次密码不一致", Toast.LENGTH_SHORT);
                    return;
                }

                // 修改密码
                resetPassword(phone, captcha, password1);
                break;
            // 获取验证码
            case R.id.a_forget_captcha_tv:
                // 手机号码验证
                if (StringUtils.isEmpty(phone)) {
                    toastGo("请输入注册手机号码", Toast.LENGTH_SHORT);
                    return;
                }
                // Repeated taps during a countdown neither restart the timer nor send another
                // code.
                if (sending) {
                    return;
                }
                sendCaptcha(phone);
                break;
            default:
                break;
        }
    }

    private void sendCaptcha(String phone) {
        // 取消原有网络请求
        unSubscribe();

        // Set before the timer starts because the task's first run checks it; if it were still
        // false the first tick would end the countdown at once.
        sending = true;
        // 倒计时器
        captchaTask = new CaptchaTask(this);
        // Started with 0 and 1000 as its timing arguments; each run is one step, so after 60 runs
        // countdown is 0 and the next run resets the button.
        this.startTimer(captchaTask, 0, 1000);

        // The request runs on the io scheduler and its callbacks on the main thread; the
        // Disposable is kept in disposable so unSubscribe can cancel it later.
        disposable = Network.createCookie().sendMsg(phone).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                toastGo("验证码发送成功", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFail(Map<String, Object> map) {
                // Base failure handling runs first; clearing sending makes the next tick take the
                // reset branch, e.g. a failure at countdown 57 shows the resend label with the
                // count back at 60.
                super.onFail(map);
                sending = false;
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A thrown error also clears sending and ends the countdown on the next tick,
                // without a toast.
                sending = false;
            }
        });
    }

    /**
     * 修改密码
     *
     * @param phone    手机号码
     * @param captcha  验证码
     * @param password 新密码
     */
    private void resetPassword(String phone, String captcha, String password) {
        // 取消原有网络请求
        unSubscribe();
        // Same threading as the code request; only a success leaves this screen.
        disposable = Network.createCookie().fogPwd(phone, captcha, password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ConsumerNext<Map<String, Object>>(this) {
            @Override
            public void onSuccess(Map<String, Object> map) {
                toastGo("密码修改成功", Toast.LENGTH_SHORT);
                // finish removes this form, so going back from the confirmation screen does not
                // return to it.
                Intent intent = new Intent(ForgetPasswordActivity.this, OkCommitActivity.class);
                ForgetPasswordActivity.this.startActivity(intent);
                ForgetPasswordActivity.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any thrown error shows this same timeout toast and the form stays open.
                toastGo("网络连接超时", Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued countdown messages so none reach a destroyed screen, and stops the task so
        // it stops posting.
        captchaHandler.removeCallbacksAndMessages(null);
        this.stopTask(captchaTask);
    }


    /**
     * Touches no views itself; it changes the count and flags and leaves display to captchaHandler
     * through message 1 (show count) and 0 (reset).
     */
    static class CaptchaTask extends TimerTask {
        /**
         * Weak so a pending task does not keep a closed screen reachable.
         */
        WeakReference<ForgetPasswordActivity> activityRef;

        CaptchaTask(ForgetPasswordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            ForgetPasswordActivity activity = activityRef.get();
            // Continues only while steps remain and a send is in progress; running out or a failed
            // send both end the countdown.
            if (activity.countdown > 0 && activity.sending) {
                activity.countdown--;
                captchaHandler.sendEmptyMessage(1);
            } else {
                // Stops timer and task and clears sending so a new code can be requested, then
                // asks the handler to reset the button.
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
        WeakReference<ForgetPasswordActivity> activityRef;

        CaptchaHandler(ForgetPasswordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // If the weak reference was cleared, the dereference below throws and the catch
                // logs it under TimerHandler instead of crashing.
                ForgetPasswordActivity activity = activityRef.get();
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        activity.captchaTv.setText("重新发送");
                        // Restoring 60 here prepares the next request; nothing else resets the
                        // count.
                        activity.countdown = 60;
                        activity.captchaTv.setEnabled(true);
                        break;
                    case 1:
                        // The button stays disabled for the whole countdown; e.g. after the first
                        // tick countdown is 59, formatted by ValueUtils.toDecimal with 0 as its
                        // second argument and followed by a suffix.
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
