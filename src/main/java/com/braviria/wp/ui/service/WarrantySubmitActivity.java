/*
 * Collects a repair report (title, a type picked from a two-entry popup, description, reporter
 * name and mobile) and up to three photos, then sends it through Network.create().addFault.
 * Tapping a photo slot opens the picker dialog and records the slot in currentPhotoIndex. A camera
 * (201) or gallery (202) result goes to a crop request (200), and the cropped image lands in the
 * one shared file photoDir/photoFileName. Half a second later uploadPicture shows that file in the
 * slot, Base64-encodes it, uploads it, and stores the returned result as imageUrl1..3 while
 * setting hasImage. onDestroy deletes the shared file and disposes uploads still pending.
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
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

/**
 *@description: 报修提交页面
*/
public class WarrantySubmitActivity extends BaseActivity {
	/**
	 * Work directory on external storage; capture, crop and upload all pass through the single
	 * file photoFileName in it, so each new photo overwrites the previous one.
	 */
	private File photoDir= new File(Environment.getExternalStorageDirectory().getPath(),"00WisdomPark/");// 创建照片的存储目录
	private String photoFileName = "feedback.png";// 照片的命名，目标文件
	/**
	 * Must be the same string for CameraUtils.toTakePhoto and FileProvider.getUriForFile, and must
	 * match the app's declared FileProvider authority, or getUriForFile throws
	 * IllegalArgumentException.
	 */
	private String fileProviderAuthority;
	/**
	 * Selected repair type; 0 means none chosen and blocks submission, otherwise the typeid (1 or
	 * 2) of the tapped popup entry.
	 */
	private int typeId=0;
	private List<Object> typeList;
	private PopupWindow typePopup;
	private EditText typeEdit;
	private EditText titleEdit;
	private EditText commentEdit;
	private EditText creatorNameEdit;
	private EditText creatorMobileEdit;
	/**
	 * Set true by any slot's successful upload and required for submission; nothing here sets it
	 * back to false.
	 */
	private boolean hasImage=false;
	private ImageView photoView1,photoView2,photoView3;
	private ProgressBar progressBar1,progressBar2,progressBar3;
	private ImageView resultIcon1,resultIcon2,resultIcon3;
	/**
	 * Slot (1-3) the pending pick, crop and upload belong to, 0 before any slot is tapped; read
	 * later by showUploadProgress and uploadPicture, so it decides where a returned photo lands.
	 */
	private int currentPhotoIndex=0;
	/**
	 * Server results of each slot's upload; null while a slot has none, and passed as they stand
	 * to addFault.
	 */
	private String imageUrl1,imageUrl2,imageUrl3;
	/**
	 * Kept only so onDestroy can dispose uploads still in flight.
	 */
	private Disposable uploadDisposable1,uploadDisposable2,uploadDisposable3;
	private ButtomDialogView pickerDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileProviderAuthority = getPackageName() + ".fileprovider";
		setContentView(R.layout.activity_warranty_submit);
		// Must run before initPopupWindow, whose adapter and item listener both read typeList.
		loadTypeList();
		initViews();
		initPopupWindow();
		initPickerDialog();
	}

	/**
	 * 加载类型列表
	 */
	private void loadTypeList() {
		// Each entry is a map with an int typeid and a display typename; the popup adapter and its
		// click listener read exactly these two keys.
		typeList = new ArrayList<>();
		Map<String,Object> type1 = new HashMap<>();
		type1.put("typeid",1);
		type1.put("typename","公共报修");
		typeList.add(type1);
		Map<String,Object> type2 = new HashMap<>();
		type2.put("typeid",2);
		type2.put("typename","个人报修");
		typeList.add(type2);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		Toolbar toolbar=findViewById(R.id.toolbar);
		initToolbarOnBack("物业报修",toolbar);
		findViewById(R.id.a_warranty_submit_btn).setOnClickListener(this);
		typeEdit=findViewById(R.id.a_warranty_submit_showPopBtn_et);
		typeEdit.setOnClickListener(this);
		// With focus and cursor disabled, a tap reaches onClick and opens the type popup instead
		// of starting text input.
		typeEdit.setCursorVisible(false);
		typeEdit.setFocusable(false);
		typeEdit.setFocusableInTouchMode(false);
		photoView1=findViewById(R.id.a_warranty_submit_camera_iv1);
		photoView1.setOnClickListener(this);
		progressBar1=findViewById(R.id.a_warranty_submit_ProgressBar1);
		photoView2=findViewById(R.id.a_warranty_submit_camera_iv2);
		photoView2.setOnClickListener(this);
		progressBar2=findViewById(R.id.a_warranty_submit_ProgressBar2);
		photoView3=findViewById(R.id.a_warranty_submit_camera_iv3);
		photoView3.setOnClickListener(this);
		progressBar3=findViewById(R.id.a_warranty_submit_ProgressBar3);
		resultIcon1=findViewById(R.id.a_warranty_submit_iv1);
		resultIcon2=findViewById(R.id.a_warranty_submit_iv2);
		resultIcon3=findViewById(R.id.a_warranty_submit_iv3);
		titleEdit=findViewById(R.id.a_warranty_title_et);
		commentEdit=findViewById(R.id.a_warranty_comment_et);
		creatorNameEdit=findViewById(R.id.a_warranty_creatorName_et);
		creatorMobileEdit=findViewById(R.id.a_warranty_creatorMobile_et);
	}

	/**
	 * 初始化报修类型弹窗
	 */
	private void initPopupWindow() {
		int winWidth=ScreenUtils.getScreenWidth(this);
		LayoutInflater inflater=LayoutInflater.from(this);
		LinearLayout popupView=(LinearLayout) inflater.inflate(R.layout.view_popupwindow_layout, null, false);
		final ListView typeListView= popupView.findViewById(R.id.root_listview);
		BindingListAdapter adapter = new BindingListAdapter(typeList, this, R.layout.item_popupwindow_warranty_type) {
			@Override
			public void bindView(CachedViewHolder holder, Object item) {
				Map<String,Object> type=ValueUtils.getValue(item,new HashMap<String,Object>());
				holder.findTextView(R.id.i_popupwindow_warranty_type_tv).setText(ValueUtils.getString(type.get("typename")));
			}
		};
		typeListView.setAdapter(adapter);// 设置列表的adapter
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes typeList directly, which holds because the adapter was
				// built from this same list.
				Map<String,Object> type=ValueUtils.getValue(typeList.get(position),new HashMap<String,Object>());
				typeEdit.setText(ValueUtils.getString(type.get("typename")));
				typeId=ValueUtils.getInt(type.get("typeid"));
				typePopup.dismiss();
			}
		});
		//PopupWindow的参数： 宽度、高度、是否获取焦点
		typePopup=new PopupWindow(popupView,winWidth,LinearLayout.LayoutParams.WRAP_CONTENT,true);
		// A non-null background lets outside touches and the back key dismiss the popup on older
		// platform versions.
		typePopup.setBackgroundDrawable(new BitmapDrawable());
		// 监听PopupWindow关闭
		typePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * 初始化图片选取弹窗
	 */
	private void initPickerDialog() { //初始化图片选取弹窗
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_buttom, null);
		TextView takePhotoTv= view.findViewById(R.id.dialog_buttom_title_tv1);
		takePhotoTv.setText("拍摄照片");
		takePhotoTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerDialog.dismiss();
				// Request code 201 is matched in onActivityResult, which rebuilds the photo's
				// location from the same photoDir and photoFileName passed here.
				CameraUtils.toTakePhoto(201,WarrantySubmitActivity.this,photoDir,photoFileName,fileProviderAuthority);
			}
		});
		TextView choicePhotoTv= view.findViewById(R.id.dialog_buttom_title_tv2);
		choicePhotoTv.setText("选择照片");
		choicePhotoTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerDialog.dismiss();
				// Request code 202 is matched in onActivityResult, which takes the picked image's
				// Uri from the returned Intent.
				CameraUtils.toPickPicture(202,WarrantySubmitActivity.this);
			}
		});
		TextView cancelTv= view.findViewById(R.id.dialog_buttom_tv);
		cancelTv.setText("取消");
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickerDialog.dismiss();
			}
		});
		pickerDialog = new ButtomDialogView(this, view,true,true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			// Checks run in form order and stop at the first gap, so one tap shows at most one
			// toast; e.g. with a title but typeId 0, only the type prompt appears and later fields
			// are not read.
			case R.id.a_warranty_submit_btn://处理提交
				String title=titleEdit.getText().toString().trim();
				if(StringUtils.isEmpty(title)){
					toastGo("请填写报修标题", Toast.LENGTH_SHORT);
					return;
				}
				if(typeId==0){
					toastGo("请选择报修类型", Toast.LENGTH_SHORT);
					return;
				}
				String comment=commentEdit.getText().toString().trim();
				if(StringUtils.isEmpty(comment)){
					toastGo("请填写报修内容", Toast.LENGTH_SHORT);
					return;
				}
				// This only shows some slot uploaded; unused or failed slots leave their imageUrl
				// null.
				if(!hasImage){
					toastGo("请添加报修图片", Toast.LENGTH_SHORT);
					return;
				}
				String creatorName=creatorNameEdit.getText().toString().trim();
				if(StringUtils.isEmpty(creatorName)){
					toastGo("请填写报修人姓名", Toast.LENGTH_SHORT);
					return;
				}
				String creatorMobile=creatorMobileEdit.getText().toString().trim();
				if(StringUtils.isEmpty(creatorMobile)){
					toastGo("请填写联系人手机", Toast.LENGTH_SHORT);
					return;
				}
				submitWarranty(typeId,title,comment,creatorName,creatorMobile,imageUrl1,imageUrl2,imageUrl3);
				break;
			case R.id.a_warranty_submit_showPopBtn_et://显示报修类型弹框
				typePopup.showAsDropDown(typeEdit, 0, 0);
				typePopup.update();
				break;
			case R.id.a_warranty_submit_camera_iv1:// 添加第一张照片
				// Showing the dialog before setting the index is harmless, since the index is read
				// only once a picker result returns.
				pickerDialog.show();
				currentPhotoIndex=1;
				break;
			case R.id.a_warranty_submit_camera_iv2:// 添加第二张照片
				pickerDialog.show();
				currentPhotoIndex=2;
				break;
			case R.id.a_warranty_submit_camera_iv3:// 添加第三张照片
				pickerDialog.show();
				currentPhotoIndex=3;
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri dataUri = null;
		// Crop output target for both camera and gallery sources; it names the same shared file.
		Uri fileUri = Uri.parse("file:///"+photoDir.getPath()+"/"+photoFileName);// 创建文件的uri,用于存放照片
		if (resultCode == RESULT_OK) {// 响应成功
			switch (requestCode) {
				// The source Uri is rebuilt from the shared file through FileProvider rather than
				// read from data.
				case 201:// 拍照返回，通过 FileProvider 将文件路径转换为Uri
					File newFile = new File(photoDir, photoFileName);
					dataUri = FileProvider.getUriForFile(this,fileProviderAuthority,newFile);
					// Request code 200 routes the cropped result to the block below.
					CameraUtils.startPhotoZoom(200,dataUri,fileUri,this);
					break;
				case 202:// 选取照片返回，uri 由返回的 Intent 提供
					dataUri = data.getData();
					CameraUtils.startPhotoZoom(200,dataUri,fileUri,this);
					break;
			}
		}
		// Runs only for a finished crop. A cancelled crop uploads nothing, so no earlier photo left
		// at photoDir/photoFileName is sent into the current slot.
		if (requestCode == 200 && resultCode == RESULT_OK) {// 请求码返回200则照片已裁剪
			// Shows the spinner and locks the slot before the delayed upload; success, failure or
			// a read error unlocks it again.
			showUploadProgress();
			// When the crop returns a bitmap in its extras it overwrites the shared file;
			// otherwise the file is uploaded as it stands.
			if(data!=null&&data.getExtras()!=null){
				Bitmap imgBitmap = data.getExtras().getParcelable("data");// 裁剪后的图片
				CameraUtils.saveBitmap(imgBitmap,photoDir+"/"+photoFileName);
			}
			// The Handler is created on the UI thread here, so uploadPicture runs on it 500 ms
			// later, after the file write above.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					uploadPicture();//上传图片
				}
			},500);
		}
	}

	/**
	 * 显示上传进度条
	 */
	private void showUploadProgress() {
		// An index of 0 or outside 1-3 matches no case and changes nothing.
		switch (currentPhotoIndex){
			case 1:
				progressBar1.setVisibility(View.VISIBLE);
				photoView1.setClickable(false);
				break;
			case 2:
				progressBar2.setVisibility(View.VISIBLE);
				photoView2.setClickable(false);
				break;
			case 3:
				progressBar3.setVisibility(View.VISIBLE);
				photoView3.setClickable(false);
				break;
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadPicture() {
		// The slot shown and uploaded is whatever currentPhotoIndex holds when this runs.
		File imgFile=new File(photoDir, photoFileName);
		switch (currentPhotoIndex){
			case 1://显示下一个图片位置
				// Shows the image in slot 1 and reveals slot 2's layout, so slots open one at a
				// time; slot 3 reveals nothing further.
				CameraUtils.setPic2ImageView(photoView1,imgFile,75);
				findViewById(R.id.a_warranty_submit_camera_layout2).setVisibility(View.VISIBLE);
				break;
			case 2://显示下一个图片位置
				CameraUtils.setPic2ImageView(photoView2,imgFile,75);
				findViewById(R.id.a_warranty_submit_camera_layout3).setVisibility(View.VISIBLE);
				break;
			case 3:
				CameraUtils.setPic2ImageView(photoView3,imgFile,75);
				break;
		}

		try {
			FileInputStream fis = new FileInputStream(imgFile);
			// Reads the whole file into one array sized from its length, so the length must fit in
			// an int. An empty or missing file gives an empty or failed read. The catch below ends
			// a failed read as a failed upload, hiding the slot's spinner and freeing the slot.
			byte[] data = new byte[(int) imgFile.length()];
			fis.read(data);
			fis.close();
			// NO_WRAP keeps the Base64 text on one line for the single imgStr form field.
			String imgStr = Base64.encodeToString(data,Base64.NO_WRAP);
			FormBody formBody = new FormBody.Builder()
				.add("imgStr", imgStr)
				.build();
			// The three branches differ only in the slot's views, URL field and disposable; only
			// the matching slot's URL changes.
			if(currentPhotoIndex==1){
				uploadDisposable1=Network.createUpload().upload(formBody).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
						new ConsumerNext<Map<String,Object>>(this){
							@Override
							public void onSuccess(Map<String,Object> t) {
								progressBar1.setVisibility(View.INVISIBLE);
								resultIcon1.setVisibility(View.VISIBLE);
								resultIcon1.setImageResource(R.mipmap.ic_green_true);
								photoView1.setClickable(true);
								// A re-upload into the same slot replaces its earlier URL.
								imageUrl1=ValueUtils.getString(t.get("result"));
								toastGo("上传成功", Toast.LENGTH_SHORT);
								hasImage=true;
							}
							@Override
							public void onFail(Map<String,Object> t) {
								// Inherited failure handling runs first; the slot then shows the
								// red icon and is unlocked, leaving imageUrl1 unchanged.
								super.onFail(t);
								progressBar1.setVisibility(View.INVISIBLE);
								resultIcon1.setVisibility(View.VISIBLE);
								resultIcon1.setImageResource(R.mipmap.ic_red_error);
								photoView1.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								progressBar1.setVisibility(View.INVISIBLE);
								resultIcon1.setVisibility(View.VISIBLE);
								resultIcon1.setImageResource(R.mipmap.ic_red_error);
								photoView1.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						});
			}else if(currentPhotoIndex==2){
				uploadDisposable2=Network.createUpload().upload(formBody).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
						new ConsumerNext<Map<String,Object>>(this){
							@Override
							public void onSuccess(Map<String,Object> t) {
								progressBar2.setVisibility(View.INVISIBLE);
								resultIcon2.setVisibility(View.VISIBLE);
								resultIcon2.setImageResource(R.mipmap.ic_green_true);
								photoView2.setClickable(true);
								imageUrl2=ValueUtils.getString(t.get("result"));
								toastGo("上传成功", Toast.LENGTH_SHORT);
								hasImage=true;
							}
							@Override
							public void onFail(Map<String,Object> t) {
								super.onFail(t);
								progressBar2.setVisibility(View.INVISIBLE);
								resultIcon2.setVisibility(View.VISIBLE);
								resultIcon2.setImageResource(R.mipmap.ic_red_error);
								photoView2.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								progressBar2.setVisibility(View.INVISIBLE);
								resultIcon2.setVisibility(View.VISIBLE);
								resultIcon2.setImageResource(R.mipmap.ic_red_error);
								photoView2.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						});
			}else if(currentPhotoIndex==3){
				uploadDisposable3=Network.createUpload().upload(formBody).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(
						new ConsumerNext<Map<String,Object>>(this){
							@Override
							public void onSuccess(Map<String,Object> t) {
								progressBar3.setVisibility(View.INVISIBLE);
								resultIcon3.setVisibility(View.VISIBLE);
								resultIcon3.setImageResource(R.mipmap.ic_green_true);
								photoView3.setClickable(true);
								imageUrl3=ValueUtils.getString(t.get("result"));
								toastGo("上传成功", Toast.LENGTH_SHORT);
								hasImage=true;
							}
							@Override
							public void onFail(Map<String,Object> t) {
								super.onFail(t);
								progressBar3.setVisibility(View.INVISIBLE);
								resultIcon3.setVisibility(View.VISIBLE);
								resultIcon3.setImageResource(R.mipmap.ic_red_error);
								photoView3.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								progressBar3.setVisibility(View.INVISIBLE);
								resultIcon3.setVisibility(View.VISIBLE);
								resultIcon3.setImageResource(R.mipmap.ic_red_error);
								photoView3.setClickable(true);
								toastGo("上传失败", Toast.LENGTH_SHORT);
							}
						});
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Slot n maps to array index n-1, so slot 2 clears progressBar2 and unlocks
			// photoView2.
			ProgressBar[] progressBars={progressBar1,progressBar2,progressBar3};
			ImageView[] photoViews={photoView1,photoView2,photoView3};
			progressBars[currentPhotoIndex-1].setVisibility(View.INVISIBLE);
			photoViews[currentPhotoIndex-1].setClickable(true);
			toastGo("上传失败", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 提交报修
	 * @param image1 图片1名称
	 * @param image2 图片2名称
	 * @param image3 图片3名称
	 */
	private void submitWarranty(int typeId,String title, String comment, String creatorName, String creatorMobile, String image1, String image2, String image3) {
		// Calls the inherited unSubscribe before disposable is replaced with the new request.
		unSubscribe();
		disposable = Network.create().addFault(typeId,title, comment, creatorName, creatorMobile, image1, image2, image3)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(
						new ConsumerNext<Map<String, Object>>(this) {
							@Override
							public void onSuccess(Map<String, Object> t) {
								// Shows the server's msg, then finish runs one second later on the
								// UI thread.
								toastGo(ValueUtils.getString(t.get("msg")), Toast.LENGTH_SHORT);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								}, 1000);
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								// Every error on the submit stream shows this same timeout toast,
								// whatever its cause.
								toastGo("网络连接超时", Toast.LENGTH_SHORT);
							}
						});
	}

	@Override
	protected void onDestroy() {
		// Removes the shared photo file so no image from this visit remains in photoDir.
		File oldfile = new File(photoDir,photoFileName);
		if (oldfile.exists()) {
			oldfile.delete();
		}
		// Each upload is disposed only if it was started and is still live, so its callbacks
		// cannot reach this screen's views after destroy.
		if(uploadDisposable1!=null&&!uploadDisposable1.isDisposed()){
			uploadDisposable1.dispose();
		}
		if(uploadDisposable2!=null&&!uploadDisposable2.isDisposed()){
			uploadDisposable2.dispose();
		}
		if(uploadDisposable3!=null&&!uploadDisposable3.isDisposed()){
			uploadDisposable3.dispose();
		}
		super.onDestroy();
	}
}
