/*
 * Shows the signed-in user's profile screen. On lazy load it fetches the user info, fills in the
 * name, avatar and a masked account, and then chains a fetch of the bound-car list to show a car
 * count. Taps on the profile rows open other activities. The update row asks the server for a
 * newer version and offers a download-and-install dialog. The back row opens a logout confirmation
 * that, on server success, clears stored credentials and returns to the login screen. Every
 * request calls unSubscribe and then stores its subscription in the inherited disposable field,
 * and the two dialogs are built once in initView and reused.
 */
package com.braviria.wp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.braviria.wp.App;
import com.braviria.wp.LoginActivity;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseFragment;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.ui.me.AboutActivity;
import com.braviria.wp.ui.me.MyCarActivity;
import com.braviria.wp.ui.me.MyCenterActivity;
import com.braviria.wp.ui.order.OrderActivity;
import com.braviria.wp.ui.service.WarrantyActivity;
import com.braviria.wp.utils.GlideCircleTransform;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.utils.apk.InstallUtils;
import com.braviria.wp.widget.WarnDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeFragment extends BaseFragment {

    /**
     * These are bound in initView and written by the network callbacks. updateDetailText instead
     * points at the content text of the update dialog and is assigned in initUpdateDialog.
     */
    private TextView carNum, name, phone, updateDetailText;
    private ImageView photo;
    /**
     * Built once by initView and shown again on each tap rather than recreated.
     */
    private WarnDialogView logoutDialog, updateDialog;
    /**
     * Set by checkUpdate when the server reports code 1 and read later by the update dialog's
     * confirm button, so it holds the URL from the last such check.
     */
    private String downloadUrl;

    /**
     * Refreshes the profile each time the base class triggers a lazy load; the car count follows
     * from inside loadUserInfo's success path.
     */
    @Override
    protected void lazyLoad() {
        loadUserInfo();
    }

    /**
     * Only a successful user-info response goes on to loadCarCount. On any error the car count
     * text stays unchanged and a toast is shown instead.
     */
    private void loadUserInfo() {
        unSubscribe();
        disposable = Network.create().getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        String userName = "", url = "", account = "";
                        // The payload is read from the "result" entry, with a new empty map passed
                        // as ValueUtils.getValue's second argument; name and url are then read
                        // from that map.
                        Map<String, Object> valueMap = ValueUtils.getValue(map.get("result"), new HashMap<>());
                        userName = ValueUtils.getString(valueMap.get("name"));
                        url = ValueUtils.getString(valueMap.get("url"));
                        // An empty name or URL keeps what is already shown, such as the
                        // placeholders set in initView ("未登录" and the default portrait), instead
                        // of blanking it.
                        if (!StringUtils.isEmpty(userName))
                            name.setText(userName);
                        if (!StringUtils.isEmpty(url))
                            loadAvatar(url, photo);
                        // The shown account comes from the locally stored login user name, not
                        // from the user-info response.
                        if (!StringUtils.isEmpty(App.getLoginUserName())) {
                            account = App.getLoginUserName();
                            // mask characters 3..7 of the account
                            if (account.length() > 7) {
                                StringBuilder masked = new StringBuilder();
                                for (int i = 0; i < account.length(); i++) {
                                    char c = account.charAt(i);
                                    // Indices 3 through 7 inclusive become '*', five characters in
                                    // all. For example, "12345678901" becomes "123*****901" and an
                                    // 8-character "abcdefgh" becomes "abc*****"; accounts of 7 or
                                    // fewer characters are shown as they are.
                                    if (i < 3 || i > 7) {
                                        masked.append(c);
                                    } else {
                                        masked.append('*');
                                    }
                                }
                                account = masked.toString();
                            }
                            // The "账号：" prefix labels the text as the account before it replaces
                            // the "用户名" placeholder.
                            account = "账号：" + account;
                            phone.setText(account);
                        }
                        // Starting the car query only after the user info arrives keeps the two
                        // requests sequential, each held in turn by the same disposable field.
                        loadCarCount();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Counts the cars bound to the account by the size of the "result" list returned by
     * carmanageQuery.
     */
    private void loadCarCount() {
        unSubscribe();
        disposable = Network.create().carmanageQuery()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        String carCountText = "";
                        List<Map<String, Object>> valueList = ValueUtils.getValue(map.get("result"), new ArrayList<>());
                        carCountText = ValueUtils.toDecimal(valueList.size(), 0);
                        // The size is formatted by ValueUtils.toDecimal with 0 as its second
                        // argument. A "0" text shows "未绑定车辆" (no car bound), and any other text is
                        // wrapped as "已绑定…辆".
                        if (carCountText.equals("0"))
                            carCountText = "未绑定车辆";
                        else
                            carCountText = "已绑定" + carCountText + "辆";
                        carNum.setText(carCountText);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Wires the seven clickable rows to onClick, binds the profile views and resets them to a
     * logged-out look ("未登录", default portrait, "用户名", empty car count) that loadUserInfo later
     * overwrites. Both dialogs are built here so onClick and checkUpdate can show them.
     */
    @Override
    protected void initView(View view) {
        view.findViewById(R.id.f_me_user_btn_layout).setOnClickListener(this);
        view.findViewById(R.id.f_me_order_tv).setOnClickListener(this);
        view.findViewById(R.id.f_me_car_layout).setOnClickListener(this);
        view.findViewById(R.id.f_me_repair_tv).setOnClickListener(this);
        view.findViewById(R.id.f_me_update_tv).setOnClickListener(this);
        view.findViewById(R.id.f_me_about_tv).setOnClickListener(this);
        view.findViewById(R.id.f_me_back_btn_layout).setOnClickListener(this);

        photo = view.findViewById(R.id.f_me_user_photo_iv);
        name = view.findViewById(R.id.f_me_user_name_tv);
        phone = view.findViewById(R.id.f_me_user_phone_tv);
        carNum = view.findViewById(R.id.f_me_car_num_tv);

        name.setText("未登录");
        photo.setImageResource(R.mipmap.ic_blue_portrait);
        phone.setText("用户名");
        carNum.setText("");

        initLogoutDialog();
        initUpdateDialog();
    }

    @Override
    public void onClick(View view) {
        // Each row id maps to one action, and ids not listed do nothing. The update row only
        // starts a server check, and the back row only opens the confirmation dialog; logging out
        // happens on that dialog's confirm button.
        switch (view.getId()) {
            case R.id.f_me_user_btn_layout:
                startActivity(new Intent(_mActivity, MyCenterActivity.class));
                break;
            case R.id.f_me_order_tv:
                startActivity(new Intent(_mActivity, OrderActivity.class));
                break;
            case R.id.f_me_car_layout:
                startActivity(new Intent(_mActivity, MyCarActivity.class));
                break;
            case R.id.f_me_repair_tv:
                startActivity(new Intent(_mActivity, WarrantyActivity.class));
                break;
            case R.id.f_me_update_tv:
                checkUpdate();
                break;
            case R.id.f_me_about_tv:
                startActivity(new Intent(_mActivity, AboutActivity.class));
                break;
            case R.id.f_me_back_btn_layout:
                logoutDialog.show();
                break;
        }
    }

    /**
     * Sends App.appVersion together with the literal 2. A result code of 1 stores the download
     * URL, copies "updateDetail" into the dialog text and shows the update dialog; any other code
     * gives an "已经是最新版本" (already up to date) toast.
     */
    private void checkUpdate() {
        unSubscribe();
        disposable = Network.create()
                .checkUpdate(App.appVersion, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> valueMap = ValueUtils.getValue(map.get("result"), new HashMap<>());
                        int code = ValueUtils.getInt(valueMap.get("code"));
                        if (code == 1) {
                            downloadUrl = ValueUtils.getString(valueMap.get("downLoadUrl"));
                            // The null check covers the case where initUpdateDialog has not yet
                            // assigned updateDetailText.
                            if (updateDetailText != null)
                                updateDetailText.setText(ValueUtils.getString(valueMap.get("updateDetail")));
                            updateDialog.show();
                        } else {
                            toastGo("已经是最新版本", Toast.LENGTH_LONG);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Glide.with(this) ties the load to this fragment's lifecycle. The circle transform crops the
     * avatar round, and the default portrait shows while loading and if the load fails. Empty URLs
     * are skipped, so the current image stays.
     */
    private void loadAvatar(String url, ImageView avatar) {
        if (!StringUtils.isEmpty(url)) {
            RequestOptions options = new RequestOptions().transform(new GlideCircleTransform())
                    .placeholder(R.mipmap.ic_blue_portrait)
                    .error(R.mipmap.ic_blue_portrait);
            Glide.with(this)
                    .load(url)
                    .apply(options)
                    .into(avatar);
        }
    }

    /**
     * Inflates the shared warn layout and captures its content TextView as updateDetailText, which
     * stays empty until checkUpdate fills it. updateDialog is assigned after the listeners that
     * use it, which works because they only run on a later tap.
     */
    private void initUpdateDialog() {
        View contentView = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_warn, null);
        TextView warnTitle = contentView.findViewById(R.id.dialog_warn_title_tv);
        TextView warnContent = contentView.findViewById(R.id.dialog_warn_content_tv);
        TextView warnConfirm = contentView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView warnCancel = contentView.findViewById(R.id.dialog_warn_cancel_tv);
        warnTitle.setText("发现新版本");
        warnContent.setText("");
        warnConfirm.setText("立刻更新");
        warnCancel.setText("下次再说");
        updateDetailText = warnContent;
        warnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From Android O (API 26) an app needs the user's per-app permission to install
                // packages, and canRequestPackageInstalls reports whether that permission is
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Android O 应用安装权限问题
                    boolean canInstall = _mActivity.getPackageManager().canRequestPackageInstalls();
                    if (canInstall) {
                        // Downloads the APK from downloadUrl and, on completion, hands the saved
                        // file path to InstallUtils.installAPK. The other callbacks are empty, so
                        // progress and failures are not shown.
                        InstallUtils.with(_mActivity)
                                .setApkUrl(downloadUrl)
                                .setCallBack(new InstallUtils.DownloadCallBack() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(String path) {
                                        InstallUtils.installAPK(_mActivity, path, new InstallUtils.InstallCallBack() {

                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onFail(Exception e) {
                                            }
                                        });
                                    }

                                    @Override
                                    public void onLoading(long total, long current) {
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                    }

                                    @Override
                                    public void cancle() {
                                    }
                                })
                                //开始下载
                                .startDownload();
                        // The dialog is dismissed right after the download is started through
                        // InstallUtils.
                        updateDialog.dismiss();
                    } else {
                        // Without the permission, this opens the system screen for this package's
                        // unknown-sources setting with request code 1000 and leaves the dialog
                        // open, so the button can be tapped again after granting.
                        Uri packageURI = Uri.parse("package:" + _mActivity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        startActivityForResult(intent, 1000);
                    }
                } else {
                    // Below Android O there is no per-app install permission to check, so the
                    // download starts straight away with the same callbacks as above.
                    InstallUtils.with(_mActivity)
                            .setApkUrl(downloadUrl)
                            .setCallBack(new InstallUtils.DownloadCallBack() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(String path) {
                                    InstallUtils.installAPK(_mActivity, path, new InstallUtils.InstallCallBack() {

                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFail(Exception e) {
                                        }
                                    });
                                }

                                @Override
                                public void onLoading(long total, long current) {
                                }

                                @Override
                                public void onFail(Exception e) {
                                }

                                @Override
                                public void cancle() {
                                }
                            })
                            //开始下载
                            .startDownload();
                    updateDialog.dismiss();
                }
            }
        });
        // Cancel only closes the dialog; downloadUrl stays set until the next check that reports
        // code 1.
        warnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDialog.dismiss();
            }
        });
        updateDialog = new WarnDialogView(_mActivity, contentView, true, true);
    }

    /**
     * Builds the logout confirmation from the same warn layout. Confirming starts logOut and
     * closes the dialog at once, before the server answers.
     */
    private void initLogoutDialog() {
        View contentView = LayoutInflater.from(_mActivity).inflate(R.layout.dialog_warn, null);
        TextView warnTitle = contentView.findViewById(R.id.dialog_warn_title_tv);
        TextView warnContent = contentView.findViewById(R.id.dialog_warn_content_tv);
        TextView warnConfirm = contentView.findViewById(R.id.dialog_warn_confirm_tv);
        TextView warnCancel = contentView.findViewById(R.id.dialog_warn_cancel_tv);
        warnTitle.setText("提示");
        warnContent.setText("你确认退出登录吗？");
        warnConfirm.setText("确定");
        warnCancel.setText("取消");
        warnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
                logoutDialog.dismiss();
            }
        });
        warnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog = new WarnDialogView(_mActivity, contentView, true, true);
    }

    /**
     * Only a successful response clears the stored token and password (by setting them to empty
     * strings), opens LoginActivity and finishes the host activity. On error the stored
     * credentials stay and the timeout toast is shown.
     */
    private void logOut() {
        unSubscribe();
        disposable = Network.create().logOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(_mActivity) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        App.setLoginToken("");
                        App.setLoginUserPassword("");
                        Intent intent = new Intent(_mActivity, LoginActivity.class);
                        startActivity(intent);
                        _mActivity.finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_me;
    }
}
