/*
 * Collects a feedback form made of a type picked from a three-entry popup list, free text, a
 * contact name and mobile number, and one photo. The photo comes from the camera (request 201) or
 * the gallery (202). Both go through a crop (request 200) that writes into one shared file under
 * photoDir. That file is then read, Base64-encoded and uploaded, and the returned address is kept
 * in imageUrl. Submitting checks the fields in a fixed order and sends them together with
 * imageUrl, and the activity closes a second after the server accepts. Upload and submit share the
 * inherited disposable field, and each calls unSubscribe before replacing it.
 */
package com.braviria.wp.ui.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braviria.wp.R;
import com.braviria.wp.adapter.BindingListAdapter;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.CameraUtils;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.wp.widget.ButtomDialogView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

public class FeedbackSubmitActivity extends BaseActivity{
    private ButtomDialogView pickDialog;//拍照或选择照片提示框
    /**
     * Set in onCreate to the package name plus ".fileprovider"; the same value builds the camera
     * output URI and rebuilds it in onActivityResult, so the two URIs match.
     */
    private String authority;
    /**
     * One fixed directory on external storage, used by capture, crop output, upload and the
     * deletion in onDestroy.
     */
    private File photoDir= new File(Environment.getExternalStorageDirectory().getPath(), "00WisdomPark/");
    /**
     * A single file name reused for every photo, so each new capture or crop overwrites the
     * previous image.
     */
    private String photoFileName="feedback.png";

    private EditText contentEt,creatorNameEt,creatorMobileEt;//意见反馈内容
    private ImageView cameraIv;//意见反馈图片
    private ProgressBar progressBar;
    private ImageView statusIv;
    /**
     * Null until an upload succeeds, because only onSuccess of the upload assigns it; the submit
     * check refuses to send while it is empty.
     */
    private String imageUrl;

    private PopupWindow typePopup;//内容类型选择弹框
    private EditText typeEt;//内容类型选择弹框输入框
    /**
     * Each entry is a map with "typeid" and "typename"; the adapter and the item click listener
     * both read this list, and a row position is used directly as its index.
     */
    private List<Object> typeList;
    /**
     * Zero means nothing chosen yet; the ids in typeList start at 1, so the submit check on zero
     * is reliable.
     */
    private int typeId;//弹出框列表的选项

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authority = getPackageName()+".fileprovider";
        setContentView(R.layout.activity_feedback_submit);
        // Must run before initPopupWindow, which hands typeList to the adapter.
        initTypeData();
        initViews();
        initPopupWindow();
        initPickDialog();
    }

    /**
     * Builds three entries with ids 1, 2 and 3, in the order they appear in the popup.
     */
    private void initTypeData(){

        typeList = new ArrayList<>();
        Map<String,Object> item1 = new HashMap<>();
        item1.put("typeid",1);
        item1.put("typename","投诉");
        typeList.add(item1);
        Map<String,Object> item2 = new HashMap<>();
        item2.put("typeid",2);
        item2.put("typename","建议");
        typeList.add(item2);
        Map<String,Object> item3 = new HashMap<>();
        item3.put("typeid",3);
        item3.put("typename","表扬");
        typeList.add(item3);
    }

    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbarOnBack("意见反馈",toolbar);

        // The submit button, the camera image and typeEt all route to the onClick switch below.
        findViewById(R.id.a_feedback_submit_btn).setOnClickListener(this);
        cameraIv = findViewById(R.id.a_feedback_submit_camera_iv);
        cameraIv.setOnClickListener(this);

        //圆形进度条
        progressBar = findViewById(R.id.a_feedback_submit_ProgressBar);
        statusIv = findViewById(R.id.a_feedback_submit_iv);
        creatorNameEt = findViewById(R.id.a_feedback_creatorName_et);
        creatorMobileEt = findViewById(R.id.a_feedback_creatorMobile_et);
        contentEt = findViewById(R.id.a_feedback_submit_content_et);

        // Made non-focusable so that a tap opens the type popup through onClick instead of the
        // keyboard; the field only displays the chosen type name.
        typeEt = findViewById(R.id.a_feedback_submit_showPopBtn_et);
        typeEt.setOnClickListener(this);
        typeEt.setCursorVisible(false); //不可见光标
        typeEt.setFocusable(false); //不可获取焦点
        typeEt.setFocusableInTouchMode(false);
    }

    /**
     * 初始化内容类型选择的PopupWindow
     */
    private void initPopupWindow() {

        // The popup is created as wide as the screen.
        int deviceWidth = ScreenUtils.getScreenWidth(this);
        // 获取自定义布局文件view_popupwindow_layout.xml的视图
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_popupwindow_layout, null, false);
        final ListView typeListView = view.findViewById(R.id.root_listview);

        BindingListAdapter listAdapter = new BindingListAdapter(typeList,this,R.layout.item_popupwindow_warranty_type) {
            @Override
            public void bindView(CachedViewHolder holder, Object obj) {
                Map<String,Object> item = ValueUtils.getValue(obj,new HashMap<String,Object>());

                TextView tv = holder.findTextView(R.id.i_popupwindow_warranty_type_tv);
                tv.setText(ValueUtils.getString(item.get("typename")));

            }
        };
        typeListView.setAdapter(listAdapter);
        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions match typeList indexes because the adapter was built from the same
                // list; tapping the second row, for example, shows 建议 in typeEt and sets typeId to
                // 2.
                Map<String,Object> item =  ValueUtils.getValue(typeList.get(position),new HashMap<String, Object>());
                typeEt.setText(ValueUtils.getString(item.get("typename")));
                typeId = ValueUtils.getInt(item.get("typeid"));
                typePopup.dismiss();
            }
        });

        // 创建一个PopuWidow对象
        typePopup = new PopupWindow(view,deviceWidth, LinearLayout.LayoutParams.WRAP_CONTENT,true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Builds the bottom dialog with take-photo, pick-photo and cancel actions; each action
     * dismisses the dialog before acting.
     */
    private void initPickDialog(){
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_buttom, null);
        TextView takePhotoTv = contentView.findViewById(R.id.dialog_buttom_title_tv1);
        takePhotoTv.setText("拍摄照片");
        takePhotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDialog.dismiss();
                // The camera writes straight into photoDir/photoFileName through a FileProvider
                // URI; its result returns to onActivityResult as request 201.
                CameraUtils.toTakePhoto(201, FeedbackSubmitActivity.this, photoDir, photoFileName, authority);
            }
        });

        TextView choicePhotoTv = contentView.findViewById(R.id.dialog_buttom_title_tv2);
        choicePhotoTv.setText("选择照片");
        choicePhotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDialog.dismiss();
                // The gallery result returns as request 202, with the chosen image URI in the
                // result intent.
                CameraUtils.toPickPicture(202, FeedbackSubmitActivity.this);
            }
        });
        TextView cancelTv = contentView.findViewById(R.id.dialog_buttom_tv);
        cancelTv.setText("取消");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDialog.dismiss();
            }
        });
        pickDialog = new ButtomDialogView(this,contentView,true,true);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.a_feedback_submit_btn://提交

                // The checks run in order: type, content, image, name, mobile. The first failure
                // shows its toast and breaks, so a tap gives only one message; with a type chosen
                // and blank content, for example, only the content toast appears.
                if(typeId == 0){
                    toastGo("请选择意见反馈类型",Toast.LENGTH_SHORT);
                    break;
                }

                String content = contentEt.getText().toString().trim();
                if(StringUtils.isEmpty(content)){
                    toastGo("请填写反馈内容",Toast.LENGTH_SHORT);
                    break;
                }
                // The photo must have finished uploading, not just been picked, since imageUrl is
                // only set by a successful upload.
                if(StringUtils.isEmpty(imageUrl)){
                    toastGo("图片不能为空",Toast.LENGTH_SHORT);
                    break;
                }
                String creatorName = creatorNameEt.getText().toString().trim();
                if(StringUtils.isEmpty(creatorName)){
                    toastGo("请填写联系人姓名",Toast.LENGTH_SHORT);
                    break;
                }
                String creatorMobile = creatorMobileEt.getText().toString().trim();
                if(StringUtils.isEmpty(creatorMobile)){
                    toastGo("请填写联系人手机",Toast.LENGTH_SHORT);
                    break;
                }
                submitFeedback(typeId,content,creatorName,creatorMobile);
                break;
            case R.id.a_feedback_submit_camera_iv://选择图片
                pickDialog.show();
                break;
            case R.id.a_feedback_submit_showPopBtn_et://弹出选择内容类型
                // Anchors the popup directly under typeEt with no offset.
                typePopup.showAsDropDown(typeEt,0,0);
                typePopup.update();
                break;
            default:
        }
    }

    /**
     * 调用系统相机或相册回调
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri = null;
        Uri outUri = null;
        // Cancelled camera or gallery results fall through both blocks and change nothing.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 201:
                    // The crop input is the captured file's content URI and its output is a file
                    // URI to the same path, so the cropped image replaces the original.
                    imageUri =  FileProvider.getUriForFile(this,authority,new File(photoDir,photoFileName));
                    outUri = Uri.parse("file:///" + photoDir.getPath() + "/" + photoFileName);
                    // Request code 200 brings the crop result back into the second block of this
                    // method.
                    CameraUtils.startPhotoZoom(200,imageUri,outUri,this);
                    break;
                case 202:
                    // For a gallery pick the input URI comes from the result intent; the crop
                    // output still goes to the shared file.
                    imageUri=data.getData();
                    outUri = Uri.parse("file:///" + photoDir.getPath() + "/" + photoFileName);
                    CameraUtils.startPhotoZoom(200,imageUri,outUri,this);
                    break;
            }
        }

        // Only a finished crop (200 with RESULT_OK) is uploaded; a cancelled one sends nothing. The
        // "data" bitmap, when present, overwrites the shared photo file; otherwise the file the
        // crop wrote at that path is uploaded. cameraIv stays unclickable until the upload ends.
        if(requestCode == 200 && resultCode == RESULT_OK) {

            progressBar.setVisibility(ProgressBar.VISIBLE);
            //设置拍摄按钮不可用
            cameraIv.setClickable(false);
            if (data != null) {
                if (data.getExtras() != null) {
                    Bitmap bm = data.getExtras().getParcelable("data");
                    CameraUtils.saveBitmap(bm, photoDir + "/" + photoFileName);
                }
            }
            // This Handler is created on the main thread, so uploadImage runs there after a 500 ms
            // delay.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadImage();
                }
            },500);
        }
    }

    private void uploadImage(){

        // Reads the shared file, which holds either the crop output or the bitmap just saved from
        // the crop result.
        File file = new File(photoDir,photoFileName);
        // Shows the image in cameraIv as a preview before the upload starts.
        CameraUtils.setPic2ImageView(cameraIv,file,75);

        try{

            FileInputStream inputStream = new FileInputStream(file);
            // The buffer is sized to the whole file and filled by a single read call.
            byte[] buffer = new byte[(int)file.length()];
            inputStream.read(buffer);
            inputStream.close();

            // NO_WRAP yields one line with no line breaks, which is sent as the form field imgStr.
            String imgStr = Base64.encodeToString(buffer, Base64.NO_WRAP);

            unSubscribe();
            FormBody body = new FormBody.Builder()
                    .add("imgStr", imgStr)
                    .build();
            // The request runs on the io scheduler, and results are delivered on the main thread
            // because the callbacks update views.
            disposable = Network.createUpload().upload(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ConsumerNext<Map<String,Object>>(this){
                        @Override
                        public void onSuccess(Map<String,Object> result) {
                            // Success hides the progress bar, shows the green status icon and
                            // makes the camera image clickable again.
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                            statusIv.setVisibility(ImageView.VISIBLE);
                            statusIv.setImageResource(R.mipmap.ic_green_true);

                            cameraIv.setClickable(true);
                            // The server returns the stored image address under the "result" key,
                            // and submitFeedback later sends it.
                            imageUrl = ValueUtils.getString(result.get("result"));//图片地址
                            toastGo("上传成功",Toast.LENGTH_SHORT);

                        }

                        @Override
                        public void onFail(Map<String,Object> result) {
                            super.onFail(result);
                            // A failed response resets the same views as success but shows the red
                            // icon and leaves imageUrl unchanged.
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                            statusIv.setVisibility(ImageView.VISIBLE);
                            statusIv.setImageResource(R.mipmap.ic_red_error);

                            cameraIv.setClickable(true);

                            toastGo("上传失败",Toast.LENGTH_SHORT);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A transport error resets the views the same way as a failed
                            // response.
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                            statusIv.setVisibility(ImageView.VISIBLE);
                            statusIv.setImageResource(R.mipmap.ic_red_error);

                            cameraIv.setClickable(true);

                            toastGo("上传失败",Toast.LENGTH_SHORT);
                        }
                    });
        }catch(Exception e){
            // If the file cannot be read, the upload ends as a failed one, so a new pick can start.
            e.printStackTrace();
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            cameraIv.setClickable(true);
            toastGo("上传失败",Toast.LENGTH_SHORT);
        }
    }

    private void submitFeedback(int typeId,
                                String content,
                                String creatorName,
                                String creatorMobile){
        unSubscribe();
        // imageUrl is read from the field rather than passed in, and the submit check has already
        // made sure it is non-empty.
        disposable = Network.create().addFeedback(typeId,content,creatorName,creatorMobile,imageUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String,Object>>(this){
                    @Override
                    public void onSuccess(Map<String,Object> result) {
                        // Shows the server's "msg" text, then closes the activity after 1000 ms.
                        toastGo( ValueUtils.getString(result.get("msg")),Toast.LENGTH_SHORT);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },1000);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error from the submit request produces this same timeout message,
                        // whatever its cause.
                        toastGo("网络连接超时",Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Removes the shared photo file before the base class tears down, so no image from this
        // form is left in photoDir.
        File file = new File(photoDir,photoFileName);
        if(file.exists()){
            file.delete();
        }
        super.onDestroy();
    }
}
