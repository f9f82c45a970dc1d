/*
 * Lets a user reset the password for the phone number passed in the intent's "phone" extra: one
 * control requests an SMS code, the button submits the code plus the new password typed twice.
 * Requesting a code starts a 60-second countdown on the send label: CountdownTask lowers
 * countdownSeconds on each tick and posts to the static TimerHandler, which was created on the
 * main thread in onCreate and updates the label there. isCounting is shared by the click handler,
 * the request callbacks and the task, and clearing it ends the countdown on the task's next run. A
 * successful change blanks the stored token and password and returns to LoginActivity.
 */
package com.braviria.wp.ui.me;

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
import com.braviria.wp.LoginActivity;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.KeyboardUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 验证码
 */

public class CodeSMSActivity extends BaseActivity {

    //手机号码控件
    private TextView phoneNumberTv;
    //手机号码
    private String phone;
    //验证码控件
    private EditText codeEt;
    //发送验证码
    private TextView sendCodeTv;
    //新密码控件
    private EditText newPasswordEt1;
    //再次确认密码
    private EditText newPasswordEt2;
    //是否倒计时
    private boolean isCounting;
    //数字计时器
    private CountdownTask countdownTask;
    //计时器handler
    private static TimerHandler handler;
    //倒数时间
    private double countdownSeconds = 60;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The phone extra is read before anything else because it feeds both the label and the two
        // requests, sendMsg and fogPwd.
        phone = getIntent().getStringExtra("phone");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_sms);
        initViews();
        // handler is static, so each new instance of this screen replaces it; CountdownTask posts
        // through this shared field instead of holding its own reference.
        handler = new TimerHandler(this);
        App.setCookie("");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initViews() {
        initToolbarOnBack("修改密码", (Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.a_codesms_btn).setOnClickListener(this);
        phoneNumberTv = (TextView) findViewById(R.id.a_codesms_phone_num_tv);
        String phoneLabel = "发送验证码至 +86 "+phone;
        phoneNumberTv.setText(phoneLabel);
        codeEt = (EditText) findViewById(R.id.a_codesms_code_et);
        sendCodeTv = (TextView) findViewById(R.id.a_codesms_code_tv);
        sendCodeTv.setOnClickListener(this);
        newPasswordEt1 = (EditText) findViewById(R.id.a_codesms_new_passwrod_et1);
        newPasswordEt2 = (EditText) findViewById(R.id.a_codesms_new_passwrod_et2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //发送验证码
            case R.id.a_codesms_code_tv:
                KeyboardUtils.hideSoftInput(CodeSMSActivity.this);
                // While a countdown runs, taps on the send label do nothing, so a second code
                // cannot be requested until isCounting is cleared.
                if (!isCounting) {
                    //手动发送验证码
                    sendVerifyCode(phone);
                }
                break;
            case R.id.a_codesms_btn:
                KeyboardUtils.hideSoftInput(CodeSMSActivity.this);
                String code = codeEt.getText().toString().trim();
                String newPassword = newPasswordEt1.getText().toString().trim();
                String newPasswordCofirm = newPasswordEt2.getText().toString().trim();

                // Checks run in order: empty code, then either password empty, then mismatch; each
                // failure shows a toast and returns before any request. All three fields are
                // trimmed first, so "  abc " and "abc" count as the same password.
                if (StringUtils.isEmpty(code)){
                    toastGo("验证码为空", Toast.LENGTH_SHORT);
                    return;
                }

                if (StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(newPasswordCofirm)){
                    toastGo("新密码不能为空", Toast.LENGTH_SHORT);
                    return;
                }

                if (!newPassword.equals(newPasswordCofirm)){
                    toastGo("密码不一致", Toast.LENGTH_SHORT);
                    return;
                }

                changePassword(code, newPassword);
                break;
        }
    }

    //修改密码
    private void changePassword(String verifyCode, String newPassword){
        // unSubscribe is called before disposable is reassigned, so the previous subscription is
        // passed to it before its reference is overwritten.
        unSubscribe();
        disposable = Network.createCookie().fogPwd(phone, verifyCode, newPassword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        CodeSMSActivity.this.toastGo("密码修改成功", Toast.LENGTH_SHORT);
                        // Posted first, tagged "CodeSMSActivity" so subscribers can tell which
                        // screen sent it; the stored login token and password are blanked
                        // afterwards.
                        EventBus.getDefault().post(new RefreshMessageEvent("CodeSMSActivity"));
                        //清除token
                        App.setLoginToken("");
                        App.setLoginUserPassword("");

                        // Login is opened and this screen finished so that back navigation does
                        // not return to the reset form.
                        Intent intent = new Intent(CodeSMSActivity.this, LoginActivity.class);
                        CodeSMSActivity.this.startActivity(intent);
                        CodeSMSActivity.this.finish();
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        // Every error, not only a timeout, produces the same timeout toast.
                        CodeSMSActivity.this.toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void sendVerifyCode(String phone) {
        unSubscribe();
        // The countdown starts before the SMS request is sent, so the label is disabled at once
        // rather than after the response.
        isCounting = true;
        countdownTask = new CountdownTask(this);
        startTimer(countdownTask, 0L, 1000L);

        disposable = Network.createCookie().sendMsg(phone).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        CodeSMSActivity.this.toastGo("验证码发送成功", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onFail(Map<String, Object> resultMap) {
                        // A failed response clears isCounting; the next CountdownTask run then
                        // takes its else branch, stops the timer and re-enables the send label.
                        super.onFail(resultMap);
                        CodeSMSActivity.this.isCounting = false;
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        // A network error ends the countdown the same way onFail does.
                        CodeSMSActivity.this.isCounting = false;
                    }
                });
    }

    /**
     * Applies countdown messages on the main thread: what 0 shows "重新发送", resets countdownSeconds
     * to 60 and re-enables the label; what 1 disables the label and shows the remaining seconds.
     * The activity is held weakly so queued messages do not keep it reachable.
     */
    static class TimerHandler extends Handler {
        WeakReference<CodeSMSActivity> activityRef;

        TimerHandler(CodeSMSActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CodeSMSActivity activity = activityRef.get();
                super.handleMessage(msg);
                switch (msg.what) {
                    //倒数结束
                    case 0:
                        activity.sendCodeTv.setText("重新发送");
                        activity.countdownSeconds = 60;
                        activity.sendCodeTv.setEnabled(true);
                        break;
                    //已經开始倒数
                    case 1:
                        activity.sendCodeTv.setEnabled(false);
                        // After the first tick countdownSeconds is 59, so the label reads the
                        // formatted 59 followed by "秒".
                        String time = ValueUtils.toDecimal(activity.countdownSeconds, 0) + "秒";
                        activity.sendCodeTv.setText(time);
                        break;
                }
            } catch (Exception e) {
                // Any exception during the update, such as one from a cleared weak reference, is
                // logged instead of propagating.
                Log.d("TimerHandler", e.getMessage());
            }
        }
    }

    /**
     * Runs once per timer tick. Trace from 60: the first run makes it 59 and posts 1; after 60
     * runs it is 0, so the 61st run takes the else branch, stops the timer and task, clears
     * isCounting and posts 0, which sets it back to 60. Clearing isCounting early reaches the same
     * branch on the next run.
     */
    static class CountdownTask extends TimerTask {
        WeakReference<CodeSMSActivity> activityRef;

        CountdownTask(CodeSMSActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            CodeSMSActivity activity = activityRef.get();
            if (activity.countdownSeconds > 0 && activity.isCounting) {
                activity.countdownSeconds -= 1;
                handler.sendEmptyMessage(1);//已经开始倒数
            } else {
                activity.stopTimer();
                activity.stopTask(activity.countdownTask);
                activity.isCounting = false;
                handler.sendEmptyMessage(0);//倒数结束
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown messages are dropped and the task stopped so no further ticks reach
        // this destroyed activity.
        handler.removeCallbacksAndMessages(null);
        stopTask(countdownTask);
    }

}
