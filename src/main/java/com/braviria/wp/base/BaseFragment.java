/*
 * Gives fragments a view that is inflated once and reused, and runs lazyLoad whenever the fragment
 * has a view and is visible. onStart and setUserVisibleHint both route through isCanLoadData,
 * which waits for the isInit flag set in onCreateView. When the fragment turns invisible after a
 * load, stopLoad disposes the subscription. onDestroyView cancels the timer, disposes, and clears
 * both flags, so loading waits for the next onCreateView. Toolbar and Snackbar helpers act through
 * the host activity, which must be a BaseActivity.
 */
package com.braviria.wp.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.braviria.wp.R;

import io.reactivex.disposables.Disposable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment的基类
 *
 * Fragment base with lazy loading: lazyLoad runs only once the view exists and the fragment is
 * visible to the user.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public int tag;
    /**
     * Kept after onDestroyView, so later onCreateView calls return the same view tree with its
     * widget state.
     */
    protected View view;
    protected boolean isInit = false;
    /**
     * Same single-slot rule as BaseActivity.disposable: stopLoad and onDestroyView dispose only
     * what it holds at that moment.
     */
    protected Disposable disposable;
    /**
     * True once lazyLoad has run, so isCanLoadData calls stopLoad only for a fragment that
     * actually loaded.
     */
    protected boolean isLoad = false;
    protected Timer timer = new Timer();

    /**
     * onDestroyView nulls the timer, so a fragment whose view is rebuilt gets a new Timer on its
     * next startTimer.
     */
    protected void startTimer(TimerTask timerTask, long delay, long period) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(timerTask, delay, period);
    }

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
     * Set in onAttach and null after onDetach, so helpers that use it must run while the fragment
     * is attached.
     */
    protected BaseActivity _mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity is not a BaseActivity.
        this._mActivity = (BaseActivity) activity;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 视图是否对用户可见
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Can arrive before the view exists; isCanLoadData then returns early, and onStart checks
        // again once onCreateView has run.
        super.setUserVisibleHint(isVisibleToUser);
        isCanLoadData();
    }

    /**
     * 获取layout  id
     *
     * @return
     */
    protected abstract int setContentView();

    /**
     * 数据初始化得到view
     *
     * @param view
     */
    protected abstract void initView(View view);

    /**
     * 懒加载
     */
    protected abstract void lazyLoad();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates only on the first call; later calls reuse the cached view.
        if (view == null) {
            view = inflater.inflate(setContentView(), container, false);
        }
        // A reused view may still belong to the previous container, and adding a child that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        isInit = true;
        // Runs on every onCreateView, including with a reused view, so it must cope with widgets
        // it has already set up.
        initView(view);
        return view;
    }

    /**
     * 视图可见时执行加载
     */
    @Override
    public void onStart() {
        super.onStart();
        isCanLoadData();
    }

    /**
     * 是否可以加载数据
     * 1.视图已经初始化
     * 2.视图对用户可见
     */
    private void isCanLoadData() {
        // Trace: a true hint before onCreateView does nothing; after onCreateView, onStart while
        // visible runs lazyLoad and sets isLoad; a later false hint calls stopLoad. Each further
        // onStart or true hint while the view exists runs lazyLoad again.
        if (!isInit) {
            return;
        }
        if (getUserVisibleHint()) {
            lazyLoad();
            isLoad = true;
        } else {
            if (isLoad) {
                stopLoad();
            }
        }
    }

    /**
     * 停止加载数据
     */
    protected void stopLoad() {
        // The default only disposes the subscription; subclasses can override to stop more.
        unSubscribe();
    }

    protected void unSubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    protected void initToolbarOnBackLeft(View rootView, String title, Toolbar toolbar) {
        rootView.findViewById(R.id.title).setVisibility(View.GONE);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.btn_white_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
    }

    protected void initToolbarOnBack(View rootView, String title, Toolbar toolbar) {
        TextView tv = (TextView) rootView.findViewById(R.id.title);
        tv.setText(title);
        toolbar.setNavigationIcon(R.mipmap.btn_white_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
    }


    protected void initToolbar(View rootView, String title) {
        TextView tv = (TextView) rootView.findViewById(R.id.title);
        tv.setText(title);
    }

    /**
     * 当视图被销毁就反初始化
     */
    @Override
    public void onDestroyView() {
        stopTimer();
        super.onDestroyView();
        unSubscribe();
        // Clearing both flags makes hints arriving without a view do nothing, including stopLoad.
        isInit = false;
        isLoad = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //使其不持有activity，有效避免内存泄漏。
        this._mActivity = null;
    }

    public void toastGo(String msg, int length) {
        int duration = Snackbar.LENGTH_SHORT;
        if (length == 0) {
            duration = Snackbar.LENGTH_SHORT;
        } else {
            duration = Snackbar.LENGTH_LONG;
        }
        // The anchor is looked up in the activity's layout, not the fragment's, so it fails once
        // _mActivity is null after onDetach.
        Snackbar.make(_mActivity.findViewById(R.id.LAYOUT_SHOW_ASSET_INFO), msg, duration).show();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
}
