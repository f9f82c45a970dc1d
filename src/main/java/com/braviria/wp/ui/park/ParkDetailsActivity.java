/*
 * Shows one parking lot's details from the values carried by the launching Intent, with a rotating
 * image banner at the top. onCreate copies the extras into fields before initViews, which reads
 * them to fill the texts and the banner. While the screen is visible the banner auto-plays, and
 * onStart schedules a one-off swap of its pictures three seconds later, which onStop cancels.
 */
package com.braviria.wp.ui.park;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braviria.bannerlib.Banner;
import com.braviria.bannerlib.loader.ImageLoader;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.utils.StringUtils;
import com.braviria.wp.utils.ValueUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 园区详情
 */

public class ParkDetailsActivity extends BaseActivity {
    /**
     * Banner source list, filled from the pic extra and later replaced by the delayed refresh
     * task.
     */
    private List<String> pictures = new ArrayList<>();
    private Banner banner;
    private Runnable refreshTask;
    private Handler handler;
    private String parkName;
    private String address;
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which returns null when the
     * extra is absent.
     */
    private String firstSale = "0元";
    private String secondSale = "0元";
    private String openTime;
    private int totalSpaces;
    private int freeSpaces;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        ArrayList<String> piclist = intent.getStringArrayListExtra("pic");
        // Without a pic extra the banner starts with an empty list.
        if (piclist != null) {
            pictures.clear();
            pictures.addAll(piclist);
        }
        parkName = intent.getStringExtra("parkName");
        address = intent.getStringExtra("address");
        openTime = intent.getStringExtra("openTime");
        // Both counts default to 0 when their extras are missing.
        totalSpaces = intent.getIntExtra("coutCw", 0);
        freeSpaces = intent.getIntExtra("prepCw", 0);
        firstSale = intent.getStringExtra("sale1");
        secondSale = intent.getStringExtra("sale2");
        setContentView(R.layout.activity_park_details);
        // Created on the main thread, so the posted task runs there and may touch the banner.
        handler = new Handler();
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("车场详情", toolbar);
        banner = (Banner) findViewById(R.id.a_park_detais_banner);
        banner.setImages(pictures)
                .setImageLoader(new ImageLoader() {
                    @Override
                    public void displayImage(Context context, Object path, ImageView imageView) {
                        // Each path is turned into a string and loaded by Glide.
                        String url = ValueUtils.getString(path);
                        Glide.with(ParkDetailsActivity.this).load(url).into(imageView);
                    }
                })
                .setBannerStyle(1)
                .setIndicatorGravity(6)
                .isAutoPlay(true)
                .setDelayTime(3000)
                .start();


        TextView nameTv = (TextView) findViewById(R.id.a_park_detais_name_tv);
        // An empty name or address falls back to fixed placeholder texts.
        nameTv.setText(StringUtils.isEmpty(parkName)?"停车场":ValueUtils.getString(parkName));
        TextView address_tv = (TextView) findViewById(R.id.a_park_detais_address_tv);
        address_tv.setText(StringUtils.isEmpty(address)?"地址":ValueUtils.getString(address));

        TextView time_tv1 = (TextView) findViewById(R.id.a_park_detais_time1_tv);
        time_tv1.setText(ValueUtils.getString(openTime));
        TextView cost_tv1 = (TextView) findViewById(R.id.a_park_detais_cost1_tv);
        // Shows only the text before the first 元; for example, "5元/小时" splits into "5" and "/小时"
        // and shows "5". An empty price shows "0".
        cost_tv1.setText(ValueUtils.getString(StringUtils.isEmpty(firstSale)?"0":firstSale.split("元")[0]));

        View cost2_tv2 = findViewById(R.id.a_park_detais_cost2_tv2);
        // The second price slot is hidden, so secondSale is not displayed.
        cost2_tv2.setVisibility(View.INVISIBLE);


        TextView time_tv3 = (TextView) findViewById(R.id.a_park_detais_time_tv);
        time_tv3.setText(ValueUtils.getString(openTime));

        TextView number_tv1 = (TextView) findViewById(R.id.a_park_detais_number_tv1);
        number_tv1.setText(ValueUtils.toDecimal(freeSpaces, 0));
        TextView number_tv2 = (TextView) findViewById(R.id.a_park_detais_number_tv2);
        number_tv2.setText(ValueUtils.toDecimal(totalSpaces, 0));
    }

    @Override
    public void onStart() {
        super.onStart();

        startBannerRefresh();
        banner.startAutoPlay();
    }

    /**
     * A new task is created on each start, and onStop removes that latest one, so leaving within
     * 3000 ms cancels the swap.
     */
    private void startBannerRefresh() {

        refreshTask = new Runnable() {
            @Override
            public void run() {
                pictures.clear();
                pictures.add("http://img.zcool.cn/community/01b34f58eee017a8012049efcfaf50.jpg@1280w_1l_2o_100sh.jpg");
                pictures.add("http://img4.imgtn.bdimg.com/it/u=256446430,3933866634&fm=27&gp=0.jpg");
                // Replaces the pictures from the Intent with two fixed remote images and hands the
                // list to the banner.
                banner.update(pictures);
            }
        };
        handler.postDelayed(refreshTask, 3000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending swap if it has not run yet and stops auto-play until the next start.
        handler.removeCallbacks(refreshTask);
        banner.stopAutoPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
