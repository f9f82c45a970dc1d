/*
 * Holds process-wide session state in static fields, so any screen can read it without a Context.
 * onCreate loads the cookie, login token, user name and password from SPUtils, and each setter
 * updates the field and then SPUtils, keeping memory and storage in step. onCreate also copies a
 * raw resource to RulesExplainActivity.docxPath, installs LeakCanary outside its analyzer process,
 * and starts the analytics SDK with crash capture.
 */
package com.braviria.wp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.braviria.wp.ui.RulesExplainActivity;
import com.braviria.wp.utils.FileIOUtils;
import com.braviria.wp.utils.FileUtils;
import com.braviria.wp.utils.SPUtils;
import com.squareup.leakcanary.LeakCanary;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {
    public static String appVersion = "1.0.6";

    public static String syncLoginKey = "SYNC_LOGIN";
    /**
     * Assigned at the start of onCreate. The static setters pass it to SPUtils, so they depend on
     * onCreate having run first.
     */
    private static Application application;
    private static String cookie = "";
    private static String loginToken = "";
    private static String loginUserName = "";
    private static String loginUserPassword = "";

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        cookie = SPUtils.getCookie(this);
        loginToken = SPUtils.getLoginToken(this);
        loginUserName = SPUtils.getLoginUserName(this);
        loginUserPassword = SPUtils.getLoginUserPassword(this);

        // 将压缩文件放到内置 -- 》规则说明
        if (!FileUtils.isFileExists(RulesExplainActivity.docxPath)) {
            // The copy happens only when the file is absent, so an existing copy is never
            // overwritten on later launches.
            FileIOUtils.writeFileFromIS(RulesExplainActivity.docxPath, getResources().openRawResource(R.raw.register));
        }

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        // 友盟
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        // 自动捕捉异常
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate runs, so that classes in secondary
        // dex files can be loaded from then on.
        MultiDex.install(this);
    }

    public static Application getAppInstance() {
        return application;
    }

    public static String getCookie() {
        return cookie;
    }

    public static void setCookie(String cookie) {
        App.cookie = cookie;
        SPUtils.setCookie(getAppInstance(), cookie);
    }

    public static String getLoginToken() {
        return loginToken;
    }

    public static void setLoginToken(String loginToken) {
        App.loginToken = loginToken;
        SPUtils.setLoginToken(getAppInstance(), loginToken);
    }

    public static String getLoginUserName() {
        return loginUserName;
    }

    public static void setLoginUserName(String loginUserName) {
        App.loginUserName = loginUserName;
        SPUtils.setLoginUserName(getAppInstance(), loginUserName);
    }

    public static void setLoginUserPassword(String loginUserPassword) {
        App.loginUserPassword = loginUserPassword;
        SPUtils.setLoginUserPassword(getAppInstance(), loginUserPassword);
    }
}
