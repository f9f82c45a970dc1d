/*
 * Shows an access QR code. Each onStart asks the server for a code string for the "uuid" extra.
 * The string is encoded into a 400×400 bitmap with the app logo in it and loaded into the
 * ImageView through Glide. initViews caps the view's size based on the screen width.
 */
package com.braviria.wp.ui.me;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.DensityUtil;
import com.braviria.wp.utils.ScreenUtils;
import com.braviria.wp.utils.ValueUtils;
import com.braviria.zxinglib.encoding.QRCodeEncoder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * 描述：二维码界面
 */

public class QRCodeActivity extends BaseActivity {

    private ImageView qrImage;

    /**
     * Read in onCreate before initViews, which needs it to compute the size cap.
     */
    private int screenWidth;
    private String uuid;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenWidth = ScreenUtils.getScreenWidth(this);
        uuid = getIntent().getStringExtra("uuid");
        setContentView(R.layout.activity_qr_code);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refetched on every onStart, so returning to this screen asks the server for the string
        // again.
        loadQrCode();
    }

    private void loadQrCode() {
        unSubscribe();
        disposable = Network.create().ORCodeStrStorder(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(QRCodeActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        String qrCodeDataStr = ValueUtils.getString(map.get("result"));

                        // The bitmap is handed straight to Glide. If encoding failed,
                        // createQrBitmap passes null here.
                        Glide.with(QRCodeActivity.this)
                                .load(createQrBitmap(qrCodeDataStr))
                                .into(qrImage);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Any exception from the encoder is printed and swallowed, and null is returned instead of a
     * bitmap.
     */
    private Bitmap createQrBitmap(String data) {
        Bitmap qrbitmap = null;
        try {
            // The logo resource is decoded again on every call.
            qrbitmap = QRCodeEncoder.createQRCode(data, 400, 400, BitmapFactory.decodeResource(getResources(), R.mipmap.logo));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qrbitmap;
    }

    private void initViews() {
        initToolbarOnBack("门禁码", (Toolbar) findViewById(R.id.toolbar));
        qrImage = (ImageView) findViewById(R.id.a_qr_code_pic_iv);
        // setMaxWidth and setMaxHeight only take effect when adjustViewBounds is true.
        qrImage.setAdjustViewBounds(true);

        // The cap is the screen width minus 6 dp in pixels. For example, if 6 dp converts to 18 px
        // on a 1080 px wide screen, the cap is 1062 px.
        int qrMaxSize = screenWidth - DensityUtil.dp2px(this, 6);
        qrImage.setMaxHeight(qrMaxSize);
        qrImage.setMaxWidth(qrMaxSize);

        qrImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

}
