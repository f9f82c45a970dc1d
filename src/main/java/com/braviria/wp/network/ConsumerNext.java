/*
 * Handles Api response maps by their "code" field. A code of 1 goes to the subclass's onSuccess,
 * -100 clears the stored token and opens LoginActivity, -99 asks the server to renew the token,
 * and any other code goes to onFail. Renewal takes over the activity's single disposable slot and
 * falls back to the login path on any code but 1.
 */
package com.braviria.wp.network;

import android.content.Intent;
import android.widget.Toast;

import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public abstract class ConsumerNext<T> implements Consumer<T> {
    private BaseActivity activity;

    public ConsumerNext(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(T t) throws Exception {

        Map<String, Object> map = ValueUtils.getValue(t, new HashMap<String, Object>());
        int code = ValueUtils.getInt(map.get("code"));
        // The request that got -99 is not repeated, and neither onSuccess nor onFail runs for it.
        if (1 == code) {
             onSuccess(map);
        } else if (-100 == code) {
            goLogin();
        } else if (-99 == code) {
            checkToken();
        } else {
            onFail(map);
        }
    }

    public abstract void onSuccess(Map<String, Object> map);

    public void onFail(Map<String, Object> map) {
        // Toast.LENGTH_SHORT is 0, which toastGo maps to a short Snackbar.
        activity.toastGo(ValueUtils.getString(map.get("msg")), Toast.LENGTH_SHORT);
    }

    //error token
    private void goLogin() {
        App.setLoginToken("");
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    //checkToken
    private void checkToken() {
        // Disposes the activity's current subscription before the renewal request is stored in the
        // same slot.
        activity.unSubscribe();
        activity.disposable = Network.create().checkToken(App.getLoginToken()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Object>>() {
                    @Override
                    public void accept(Map<String, Object> map) throws Exception {
                        if (1 == ValueUtils.getInt(map.get("code"))) {
                            App.setLoginToken(ValueUtils.getString(map.get("result")));
                        } else {
                            goLogin();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Errors from the renewal request are ignored, leaving the stored token as it
                    // was.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

}
