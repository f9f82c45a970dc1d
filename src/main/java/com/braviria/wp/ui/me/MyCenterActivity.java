/*
 * Implements the account screen. Each onStart fetches the user's info and shows the name, the
 * avatar, and the login phone number with its middle digits masked. To change the avatar, the user
 * picks camera (request 201) or gallery (request 202) from a bottom dialog, then crops the image
 * (request 200). The crop writes to one shared file, which uploadAvatar sends as Base64;
 * changeHeadImage then records the returned path and reloads the info. The password dialog opens
 * one of two password screens, and each of them posts an EventBus event that finishes this screen.
 * Every request is stored in the inherited disposable, and each new request cancels the previous
 * one.
 */
package com.braviria.wp.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.event.RefreshMessageEvent;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.CameraUtils;
import com.braviria.wp.utils.GlideCircleTransform;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.ButtomDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：设置界面
 */

public class MyCenterActivity extends BaseActivity {

    private ImageView avatarView;
    private TextView nameText;
    private TextView accountText;

    private ButtomDialogView photoDialog;
    private ButtomDialogView passwordDialog;

    /**
     * The camera output, the crop output and the upload source are all the same file,
     * photoDir/avatarFileName, so each new photo overwrites the last one.
     */
    private File photoDir = new File(Environment.getExternalStorageDirectory().getPath(), "00WisdomPark/");
    /**
     * Set in onCreate to the package name plus ".fileprovider". FileProvider.getUriForFile throws
     * IllegalArgumentException if no provider with this authority is declared.
     */
    private String fileProviderAuthority;
    private String avatarFileName = "avatar.png";

    /**
     * Set only after loadUserInfo succeeds with a non-empty login name. The SMS password option
     * refuses to start while this field is empty.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registration happens here and unregistration in onDestroy. Events from the password
        // screens therefore reach this activity for its whole lifetime.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        fileProviderAuthority = getPackageName()+".fileprovider";
        setContentView(R.layout.activity_my_center);
        initViews();
        initPhotoDialog();
        initPasswordDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart refreshes the name and avatar each time the user comes back from
        // another screen.
        loadUserInfo();
    }

    private void loadUserInfo() {
        // loadUserInfo, uploadAvatar and changeHeadImage all share the disposable field. Starting
        // any one of them cancels whichever request is still in flight.
        unSubscribe();
        disposable = Network.create().getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> resultMap = ValueUtils.getValue(map.get("result"), new HashMap<String, Object>());
                        String name = ValueUtils.getString(resultMap.get("name"));
                        String url = ValueUtils.getString(resultMap.get("url"));

                        // An empty name or url keeps the placeholders from initViews: the "未登录"
                        // text and the default portrait icon.
                        if (!StringUtils.isEmpty(name))
                            nameText.setText(name);

                        if (!StringUtils.isEmpty(url))
                            loadAvatar(url, avatarView);

                        if (!StringUtils.isEmpty(App.getLoginUserName())) {
                            phoneNumber = App.getLoginUserName();
                            String maskedPhone = phoneNumber;
                            // mask the middle digits of the phone number
                            if (phoneNumber.length() > 7) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < phoneNumber.length(); i++) {
                                    char c = phoneNumber.charAt(i);
                                    if (i < 3 || i > 7)
                                        sb.append(c);
                                    else
                                        sb.append('*');
                                }
                                maskedPhone = sb.toString();
                            }
                            accountText.setText(maskedPhone);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure at all is reported with the same timeout message.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });

    }

    private void initViews() {
        initToolbarOnBack("账号", (Toolbar) findViewById(R.id.toolbar));
        // These four rows dispatch their clicks to this activity's onClick override.
        findViewById(R.id.a_my_center_photo_layout).setOnClickListener(this);
        findViewById(R.id.a_my_center_name_layout).setOnClickListener(this);
        findViewById(R.id.a_my_center_account_layout).setOnClickListener(this);
        findViewById(R.id.a_my_center_password_tv).setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.a_my_center_photo_iv);
        nameText = (TextView) findViewById(R.id.a_my_center_name_tv);
        accountText = (TextView) findViewById(R.id.a_my_center_account_tv);

        // Placeholders that stay on screen until loadUserInfo succeeds.
        nameText.setText("未登录");
        avatarView.setImageResource(R.mipmap.ic_blue_portrait);
        accountText.setText("");
    }

    private void initPhotoDialog() {
        // Both dialogs inflate the same dialog_buttom layout. Each inflation yields separate
        // views, so the texts and listeners set on them do not clash.
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_buttom, null);
        TextView takePhotoText = (TextView) contentView.findViewById(R.id.dialog_buttom_title_tv1);
        takePhotoText.setText("拍摄照片");
        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
                // Request code 201 is matched in onActivityResult. That handler expects the photo
                // at photoDir/avatarFileName.
                CameraUtils.toTakePhoto(201, MyCenterActivity.this, photoDir, avatarFileName, fileProviderAuthority);
            }
        });
        TextView openPhotoText = (TextView) contentView.findViewById(R.id.dialog_buttom_title_tv2);
        openPhotoText.setText("选择照片");
        openPhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
                // Request code 202 is matched in onActivityResult. That handler crops the image
                // URI returned in the result Intent.
                CameraUtils.toPickPicture(202, MyCenterActivity.this);
            }
        });
        TextView cancelText = (TextView) contentView.findViewById(R.id.dialog_buttom_tv);
        cancelText.setText("取消");
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.dismiss();
            }
        });

        photoDialog = new ButtomDialogView(this, contentView, true, true);

    }

    private void initPasswordDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_buttom, null);
        TextView oldPasswordText = (TextView) contentView.findViewById(R.id.dialog_buttom_title_tv1);
        oldPasswordText.setText("通过旧密码方式");
        oldPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
                Intent intent = new Intent(MyCenterActivity.this, PasswordByPasswordActivity.class);
                startActivity(intent);
            }
        });
        TextView codeText = (TextView) contentView.findViewById(R.id.dialog_buttom_title_tv2);
        codeText.setText("通过手机验证方式");
        codeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
                Intent intent = new Intent(MyCenterActivity.this, CodeSMSActivity.class);
                // If the phone number is missing, the intent is dropped, a toast is shown, and no
                // screen starts.
                if(StringUtils.isEmpty(phoneNumber)) {
                    toastGo("获取手机号码失败", Toast.LENGTH_LONG);
                    return;
                }
                intent.putExtra("phone", phoneNumber);
                startActivity(intent);
            }
        });
        TextView cancelText = (TextView) contentView.findViewById(R.id.dialog_buttom_tv);
        cancelText.setText("取消");
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordDialog.dismiss();
            }
        });

        passwordDialog = new ButtomDialogView(this, contentView, true, true);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.a_my_center_photo_layout:
                photoDialog.show();
                break;

            case R.id.a_my_center_name_layout:
                // The name and account rows have listeners registered, but clicking them does
                // nothing.
                break;

            case R.id.a_my_center_account_layout:
                break;

            case R.id.a_my_center_password_tv:
                passwordDialog.show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The crop target is the same avatar file that the camera writes and that uploadAvatar
        // reads.
        Uri cropImageUri = Uri.parse("file:///" + photoDir.getPath() + "/" + avatarFileName);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
               case 201:
                    File cameraFile = new File(photoDir, avatarFileName);
                    // The camera file is wrapped as a content URI from this app's FileProvider,
                    // and that URI is passed to the crop step.
                    Uri cameraUri = FileProvider.getUriForFile(this,fileProviderAuthority,cameraFile);
                    // Request code 200 marks the crop result, which the block below handles.
                    CameraUtils.startPhotoZoom(200, cameraUri, cropImageUri, this);
                    break;
                case 202:
                    Uri pickedImageUri = data.getData();
                    CameraUtils.startPhotoZoom(200,pickedImageUri, cropImageUri, this);
                    break;
                default:
                    break;
            }
        }

        // Request 200 is handled only on RESULT_OK, so a cancelled crop uploads nothing. If the
        // result carries a "data" bitmap, that bitmap is saved over the avatar file.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                Bundle extras = data.getExtras();
                Bitmap photo = extras.getParcelable("data");
                CameraUtils.saveBitmap(photo, photoDir + "/" + avatarFileName);
            }

            // The Handler is created on the main thread, so uploadAvatar starts there 500 ms after
            // the crop result arrives.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadAvatar();
                }
            }, 500);

        }

    }

    private void uploadAvatar() {
        File file = new File(photoDir, avatarFileName);

        try {
            // A missing or unreadable file throws here. The catch below reports it, and nothing is
            // uploaded.
            FileInputStream fis = new FileInputStream(file);
            // The whole file is read into memory. Base64 with NO_WRAP then turns it into one line
            // without line breaks, which is sent as the "imgStr" form field.
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();

            String imageBase64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
            unSubscribe();
            FormBody params = new FormBody.Builder()
                    .add("imgStr", imageBase64).build();
            disposable = Network.createUpload().upload(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                        @Override
                        public void onSuccess(Map<String, Object> map) {
                            // The server's "result" string is the stored picture path. It is
                            // passed to changeHeadImage to set it as the avatar.
                            String path = ValueUtils.getString(map.get("result"));
                            changeHeadImage(path);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            toastGo("网络连接超时", Toast.LENGTH_SHORT);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
            toastGo("上传失败", Toast.LENGTH_SHORT);
        }

    }

    private void changeHeadImage(String pictureName) {
        unSubscribe();
        disposable = Network.create().changeHeadImg(pictureName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // Shows the server's "msg", then calls loadUserInfo so the new avatar
                        // appears. This chains a third request through the shared disposable.
                        toastGo(ValueUtils.getString(map.get("msg")), Toast.LENGTH_SHORT);
                        loadUserInfo();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void loadAvatar(String path, ImageView view) {
        if(!StringUtils.isEmpty(path)){
            // The avatar is cut to a circle, with the same icon used as placeholder and as error
            // image. The RESOURCE strategy writes the decoded, transformed image to the disk
            // cache.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.mipmap.ic_blue_portrait_1)
                    .error(R.mipmap.ic_blue_portrait_1)
                    .transform(new GlideCircleTransform())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            Glide.with(this).load(path).apply(options).into(view);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMessageEvent event) {
        // Each password screen posts its own class name on success, and either event closes this
        // screen.
        if("PasswordByPasswordActivity".equals(event.getRefreshName()))
            finish();
        if("CodeSMSActivity".equals(event.getRefreshName()))
            finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
