/*
 * Gives screens shared plumbing whose cleanup follows the lifecycle. onDestroy cancels the timer
 * and disposes whatever Disposable sits in the public slot, and onResume and onPause report to the
 * MobclickAgent analytics agent. Subclasses schedule periodic work through startTimer and keep
 * their current Rx subscription in disposable, a slot that ConsumerNext also writes.
 * initBaseDialogView builds baseDialog, but nothing here displays it. The toolbar helpers and
 * toastGo look up fixed view ids, so the subclass layout must contain them.
 */
package com.braviria.wp.base;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.braviria.wp.R;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.widget.WarnDialogView;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.Disposable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity的基类
 *
 * Activity base shared by screens: timer helpers, toolbar setup, one Rx subscription slot, a
 * warning dialog and analytics lifecycle hooks.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public boolean isClick = false;
    protected WarnDialogView baseDialog;
    /**
     * Created eagerly so startTimer works at once; stopTimer sets it to null because a cancelled
     * java.util.Timer refuses further schedules.
     */
    protected Timer timer = new Timer();
    /**
     * Holds a single subscription; assigning a new Disposable without calling unSubscribe first
     * leaves the earlier one running untracked, which is why ConsumerNext.checkToken disposes
     * before replacing it.
     */
    public Disposable disposable;

    /**
     * Builds a fresh Timer after stopTimer, so a screen can stop and restart periodic work; a
     * TimerTask that was already scheduled or cancelled cannot be scheduled again, so pass a new
     * one each time.
     */
    protected void startTimer(TimerTask timerTask, long delay, long period) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(timerTask, delay, period);
    }

    /**
     * Cancels every task on this timer at once, while stopTask cancels one task and leaves the
     * timer usable.
     */
    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void stopTask(TimerTask timerTask) {
        if (timerTask != null) {
            timerTask.cancel();
        }
    }


    /**
     * Hides the layout's R.id.title text and has the toolbar draw the title itself in white; the
     * navigation icon finishes the activity.
     */
    protected void initToolbarOnBackLeft(String title, Toolbar toolbar) {
        findViewById(R.id.title).setVisibility(View.GONE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.btn_white_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Keeps the title in the layout's R.id.title TextView; only the back icon and its finish
     * action go on the toolbar.
     */
    protected void initToolbarOnBack(String title, Toolbar toolbar) {
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(title);
        toolbar.setNavigationIcon(R.mipmap.btn_white_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Sets the title text only and leaves any toolbar and navigation untouched.
     */
    protected void initToolbar(String title) {
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(title);
    }


    /**
     * Empty defaults, so subclasses override only the listener they actually register.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Does nothing when no subscription is stored or it is already disposed, so repeated calls are
     * harmless.
     */
    public void unSubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * 基础提示dialog
     *
     * @param title          提示信息的标题
     * @param content        提示信息的内容
     * @param confirmContent 确认按钮中显示的内容，如果传为 null 或 "" 时，确认按钮 gone
     * @param cancelContent  取消按钮中需要现实的内容，如果传为 null 或 "" 时，取消按钮 gone
     * @param confirmlistner 点击确认的事件回调
     */
    protected void initBaseDialogView(String title, String content, String confirmContent, String cancelContent,
                                      View.OnClickListener confirmlistner, DialogInterface.OnDismissListener dismissListener) {
        // Each call inflates a new view with no parent, so nothing from an earlier dialog is
        // reused.
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_warn, null);
        TextView titleTv = (TextView) dialogView.findViewById(R.id.dialog_warn_title_tv);
        TextView contentTv = (TextView) dialogView.findViewById(R.id.dialog_warn_content_tv);
        TextView confirmTv = (TextView) dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView cancelTv = (TextView) dialogView.findViewById(R.id.dialog_warn_cancel_tv);

        titleTv.setText(title);
        contentTv.setText(content);

        if (StringUtils.isEmpty(confirmContent)) {
            confirmTv.setVisibility(View.GONE);
        } else {
            // The confirm listener is only attached; it does not dismiss baseDialog, so the
            // caller's listener must do that if needed.
            confirmTv.setText(confirmContent);
            confirmTv.setOnClickListener(confirmlistner);
        }

        if (StringUtils.isEmpty(cancelContent)) {
            cancelTv.setVisibility(View.GONE);
        } else {
            cancelTv.setText(cancelContent);
            // The handler reads baseDialog when clicked, and the field is assigned at the end of
            // this method, before any click can happen.
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    baseDialog.dismiss();
                }
            });
        }

        // With neither button text given, the dialog_warn_layout container is hidden as well.
        if (StringUtils.isEmpty(confirmContent) && StringUtils.isEmpty(cancelContent)) {
            dialogView.findViewById(R.id.dialog_warn_layout).setVisibility(View.GONE);
        }
        // Replaces any previous baseDialog without dismissing it.
        baseDialog = new WarnDialogView(this, dialogView, true, true);
        baseDialog.setOnDismissListener(dismissListener);
    }

    /**
     * A length of 0 gives a short Snackbar and any other value a long one; the layout must contain
     * R.id.LAYOUT_SHOW_ASSET_INFO.
     */
    public void toastGo(String msg, int length) {
        int duration = Snackbar.LENGTH_SHORT;
        if (length == 0) {
            duration = Snackbar.LENGTH_SHORT;
        } else {
            duration = Snackbar.LENGTH_LONG;
        }
        Snackbar.make(findViewById(R.id.LAYOUT_SHOW_ASSET_INFO),
                msg, duration).show();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Stops the timer and disposes the current subscription so neither calls back into the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
        unSubscribe();
    }
}
