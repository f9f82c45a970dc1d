/*
 * Splash screen that runs a fixed sequence: check five runtime permissions, ask the server whether
 * App.appVersion needs an update, optionally download and install a new APK, then route onward. A
 * denied permission closes the screen after two seconds, and a successful install finishes it. The
 * other outcomes call scheduleLaunch. Its LaunchTask fires after one second and opens
 * LoginActivity when App holds no login token, or MainActivity otherwise. An update is installed
 * only when the downloaded APK has this app's package name and identical signatures.
 */
package com.braviria.wp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.PermissionUtil;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.utils.apk.InstallUtils;
import com.braviria.wp.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {
    // 需要动态监听的权限
    private static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Kept so that both onDestroy and the task itself can pass it to stopTask.
     */
    private LaunchTask launchTask;
    private WarnDialogView updateDialog;
    private TextView updateDetailText;
    /**
     * Set from the update reply before the dialog is shown. The confirm handler,
     * downloadAndInstall and the settings return path all read it.
     */
    private String apkUrl;
    /**
     * Made visible when a download starts, to show the progress bar and the percentage text.
     */
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView statusText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initViews();
        // The update check is asynchronous and its reply is observed on the main thread, so it
        // arrives after onCreate returns. By then initUpdateDialog has already created
        // updateDialog.
        checkPermissions();
        setFullScreen();
        initUpdateDialog();
    }

    private void initViews() {
        progressLayout = findViewById(R.id.a_start_layout);
        progressBar = findViewById(R.id.a_start_progressBar);
        statusText = findViewById(R.id.a_start_tv);
    }

    /**
     * 全屏修改
     */
    protected void setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lays content out under the status bar and hides it, so the splash fills the screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From P on, SHORT_EDGES lets the splash also draw into the display cutout area.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);
    }

    private void scheduleLaunch() {
        launchTask = new LaunchTask(this);
        // timer comes from BaseActivity. The first run comes after 1000 ms, and run stops the
        // timer and this task on that first run, so the 100000 ms period is never used.
        timer.schedule(launchTask, 1000, 100000);
    }

    /**
     * 1、验证权限
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A single ungranted permission is enough to request the whole list again.
            boolean missingPermission = false;
            for (String p : permissions) {
                if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    missingPermission = true;
                }
            }
            if (missingPermission) {
                requestPermissions();
            } else {
                checkUpdate();
            }
        } else {
            // Below M, permissions are granted at install time, so the flow goes straight to the
            // update check.
            checkUpdate();
        }
    }

    private void requestPermissions() {
        //不满足权限会跳弹框
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * 2、申请权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request in requestPermissions. On denial no launch is scheduled: the
        // screen closes after 2000 ms, which leaves time for the toast to show.
        if (requestCode == 1) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                toastGo("权限申请成功", Toast.LENGTH_SHORT);
                checkUpdate();
            } else {
                toastGo("权限申请失败，自动退出程序", Toast.LENGTH_SHORT);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }
    }

    /**
     * 3、是否更新
     */
    private void checkUpdate() {
        unSubscribe();
        disposable = Network.create()
                .checkUpdate(App.appVersion, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The reply's result entry is read with an empty map as the fallback
                        // value, so the lookups below always have a map to read from.
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"),
                                new HashMap<String, Object>());

                        int code = ValueUtils.getInt(result.get("code"));
                        // Stored even when no update is offered. Only the dialog's confirm handler
                        // acts on it.
                        apkUrl = ValueUtils.getString(result.get("downLoadUrl"));
                        // Only code 1 shows the dialog, and the launch then waits for the user's
                        // choice. Any other code continues startup at once.
                        if (code == 1) {
                            // 更新
                            if (updateDetailText != null) {
                                updateDetailText.setText(ValueUtils.getString(result.get("updateDetail")));
                            }
                            updateDialog.show();
                        } else {
                            scheduleLaunch();
                        }
                    }

                    @Override
                    public void onFail(Map<String, Object> map) {
                        super.onFail(map);
                        // A failed reply still continues startup after the base class has handled
                        // it.
                        scheduleLaunch();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable e) throws Exception {
                        // Network errors also continue startup, so a failed update check never
                        // blocks the app from opening.
                        scheduleLaunch();
                    }
                });
    }

    /**
     * 版本更新提示
     */
    private void initUpdateDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_warn, null);
        TextView titleText = dialogView.findViewById(R.id.dialog_warn_title_tv);

        updateDetailText = dialogView.findViewById(R.id.dialog_warn_content_tv);

        TextView confirmText = dialogView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView cancelText = dialogView.findViewById(R.id.dialog_warn_cancel_tv);
        titleText.setText("发现新版本");
        updateDetailText.setText("");
        confirmText.setText("立刻更新");
        cancelText.setText("下次再说");

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only URLs ending in .apk are downloaded. Otherwise startup continues, and the
                // dialog is dismissed in both cases.
                if (!apkUrl.endsWith(".apk")) {
                    toastGo("不是正常的apk下载地址", Toast.LENGTH_SHORT);
                    scheduleLaunch();
                } else {
                    downloadAndInstall();
                }
                updateDialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleLaunch();
                updateDialog.dismiss();
            }
        });

        // Created after the listeners that refer to updateDialog. They read it only when clicked,
        // and it is assigned by then.
        updateDialog = new WarnDialogView(this, dialogView, false, false);
    }

    /**
     * 更新app
     */
    private void downloadAndInstall() {
        // SDk_INT>=26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //是否有安装位置来源的权限
            boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            // Without install permission, the user is sent to this package's unknown-sources
            // settings. onActivityResult with code 1000 then retries this method or continues
            // startup.
            if (!haveInstallPermission) {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI), 1000);
                return;
            }
        }
        InstallUtils.with(this)
                .setApkUrl(apkUrl)
                .setCallBack(new InstallUtils.DownloadCallBack() {

                    @Override
                    public void onStart() {
                        toastGo("开始下载", Toast.LENGTH_SHORT);
                        progressLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete(String path) {
                        // The downloaded file is handed to the installer only when its package
                        // name and signatures match this app's. A mismatch continues startup
                        // instead.
                        if (!isSameSignedPackage(path)) {
                            toastGo("安装失败", Toast.LENGTH_SHORT);
                            scheduleLaunch();
                            return;
                        }
                        InstallUtils.installAPK(StartActivity.this, path,
                                new InstallUtils.InstallCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        // A successful install finishes the splash instead of
                                        // scheduling the launch.
                                        finish();
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        toastGo("安装失败", Toast.LENGTH_SHORT);
                                        scheduleLaunch();
                                    }
                                });
                    }

                    @Override
                    public void onLoading(long total, long current) {
                        // Multiplying before dividing keeps the math in long. For example, 5242880
                        // of 10485760 bytes gives 524288000 / 10485760 = 50.
                        int progress = (int) (current * 100 / total);
                        progressBar.setProgress(progress);

                        // The same integer percentage, passed through ValueUtils.toDecimal with 0
                        // places and followed by "%".
                        String percentText = ValueUtils.toDecimal(current * 100 / total, 0) + "%";
                        statusText.setText(percentText);
                    }

                    @Override
                    public void onFail(Exception e) {
                        toastGo("下载失败", Toast.LENGTH_SHORT);
                        // A failed download, like a cancelled one below, falls back to normal
                        // startup on the current version.
                        scheduleLaunch();
                    }

                    @Override
                    public void cancle() {
                        toastGo("下载取消", Toast.LENGTH_SHORT);
                        scheduleLaunch();
                    }
                })
                .startDownload();
    }

    /**
     * 校验下载的apk与当前应用包名及签名一致
     */
    private boolean isSameSignedPackage(String path) {
        PackageManager pm = getPackageManager();
        // Reads the archive's package name and signatures. A file the package manager cannot parse
        // yields null and is rejected here.
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays in order, element by element, so the
            // count and each signature must match.
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be found, the result is treated as a mismatch.
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从“安装未知应用”设置返回
        if (requestCode == 1000) {
            if (getPackageManager().canRequestPackageInstalls()) {
                downloadAndInstall();
            } else {
                scheduleLaunch();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any running download and the pending launch task before the activity goes away.
        InstallUtils.cancleDownload();
        stopTimer();
        stopTask(launchTask);
        super.onDestroy();
    }

    /**
     * Static, and it holds the activity only through a WeakReference, so a pending timer does not
     * keep a finished splash screen in memory.
     */
    static class LaunchTask extends TimerTask {
        WeakReference<StartActivity> activityRef;

        LaunchTask(StartActivity startActivity) {
            activityRef = new WeakReference<>(startActivity);
        }

        @Override
        public void run() {
            StartActivity activity = activityRef.get();
            // The timer and this task are stopped before navigating, so the periodic schedule
            // cannot start a second launch.
            activity.stopTimer();
            activity.stopTask(activity.launchTask);
            Intent intent;
            if (StringUtils.isEmpty(App.getLoginToken())) {
                intent = new Intent(activity, LoginActivity.class);
            } else {
                intent = new Intent(activity, MainActivity.class);
            }
            activity.startActivity(intent);
            // Finishing the splash keeps it out of the back stack behind the login or main screen.
            activity.finish();
        }
    }
}
