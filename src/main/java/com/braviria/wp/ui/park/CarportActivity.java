/*
 * Shows a parking-lot map with the state of eight berths painted onto it. Each time the screen
 * starts, loadStatus fetches the berth states. drawSpaces then decodes the map image into a
 * mutable bitmap and stamps a rendered text view onto it for every berth, and the result replaces
 * the plain map in the zoomable photoView. Two text views from the layout act as reusable stamps:
 * spaceTextView for the first seven berths and lastSpaceTextView for the eighth. initViews must
 * run before any load, since drawSpaces reads both stamp views and the success callback writes
 * into photoView.
 */
package com.braviria.wp.ui.park;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.braviria.photoviewlib.PhotoView;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ImageUtils;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车场泊位
 */

public class CarportActivity extends BaseActivity {
    /**
     * Zoomable image view that holds the plain map from initViews until a successful load replaces
     * it with the painted copy.
     */
    private PhotoView photoView;
    /**
     * Stamp view that is restyled and rendered once for each of the first seven berths, so after
     * drawSpaces it looks like the last berth it drew.
     */
    private TextView spaceTextView;
    /**
     * Stamp view for the eighth berth only, using the _1 variants of the green and gray
     * backgrounds.
     */
    private TextView lastSpaceTextView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carport);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen re-fetches and repaints the berth
        // states.
        loadStatus();
    }

    private void loadStatus() {

        // Called before the inherited disposable field is reassigned, so the field only refers to
        // the latest status request.
        unSubscribe();
        disposable = Network.create()
                .getstatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(CarportActivity.this) {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        // A missing result falls back to an empty map, and then every berth reads
                        // as -1.
                        Map<String, Object> result = ValueUtils.getValue(data.get("result"), new HashMap<String, Object>());
                        // Keys space1 to space8 map to berths 1 to 8, and -1 is the fallback for a
                        // missing value. The drawing only recognises 0 (shown as 空闲, free) and 1
                        // (shown as 已停车, parked).
                        int space1 = ValueUtils.getInt(result.get("space1"), -1);
                        int space2 = ValueUtils.getInt(result.get("space2"), -1);
                        int space3 = ValueUtils.getInt(result.get("space3"), -1);
                        int space4 = ValueUtils.getInt(result.get("space4"), -1);
                        int space5 = ValueUtils.getInt(result.get("space5"), -1);
                        int space6 = ValueUtils.getInt(result.get("space6"), -1);
                        int space7 = ValueUtils.getInt(result.get("space7"), -1);
                        int space8 = ValueUtils.getInt(result.get("space8"), -1);
                        // List order is berth order, because drawSpaces picks each berth's
                        // position from its index, so the eight adds must stay in this sequence.
                        List<Integer> list = new ArrayList<>();
                        list.add(space1);
                        list.add(space2);
                        list.add(space3);
                        list.add(space4);
                        list.add(space5);
                        list.add(space6);
                        list.add(space7);
                        list.add(space8);

                        Bitmap bitmap = drawSpaces(list);
                        // Glide shows the painted bitmap in place of the plain map; on the error
                        // path below the plain map stays.
                        Glide.with(CarportActivity.this).load(bitmap).into(photoView);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Every failure shows the same timeout toast, whatever the actual error.
                        toastGo("网络连接超时", Toast.LENGTH_SHORT);
                    }
                });
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbarOnBack("车场泊位", toolbar);
        photoView = (PhotoView) findViewById(R.id.a_carport_photoView);
        // Shows the unpainted map at once, so the screen is not empty while the status request
        // runs.
        Glide.with(this).load(R.mipmap.pic_carport).into(photoView);

        spaceTextView = (TextView) findViewById(R.id.a_carport_tv);
        lastSpaceTextView = (TextView) findViewById(R.id.a_carport_tv1);
    }

    /**
     * Returns a new mutable copy of the map with one stamp per list entry; entries past index 7
     * fall to the default branch and are not drawn. It restyles the two stamp views as a side
     * effect, so it must run on the main thread, which the observeOn in loadStatus provides.
     */
    private Bitmap drawSpaces(List<Integer> list) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the image's own pixel size instead of scaling for screen density, so the
        // fixed stamp coordinates below refer to raw image pixels.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Copying with true yields a mutable bitmap, which the Canvas needs in order to draw onto
        // it.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.pic_carport, options).copy(Bitmap.Config.ARGB_8888, true);
        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        // Each index selects a fixed spot on the map. Berths 1 to 7 sit in one row at y 1375,
        // stepping 36 pixels left from x 816: index 0 is at 816, index 3 at 816 - 3 × 36 = 708,
        // and index 6 at 600.
        for (int i = 0; i < list.size(); i++) {
            int value = list.get(i);
            switch (i) {
                case 0:

                    // A value other than 0 or 1, such as the -1 fallback, changes nothing, so the
                    // stamp keeps the text and background of the previous berth, or those from the
                    // layout for index 0.
                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    // The view is rendered to a bitmap in its current state and drawn with its
                    // top-left corner at the given point; restyling it for the next berth does not
                    // alter what is already drawn.
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 816, 1375, null);
                    break;
                case 1:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 780, 1375, null);
                    break;
                case 2:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 744, 1375, null);
                    break;
                case 3:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 708, 1375, null);
                    break;
                case 4:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 672, 1375, null);
                    break;
                case 5:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 636, 1375, null);
                    break;
                case 6:

                    if (value == 0) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_green);
                        spaceTextView.setText("空闲");
                    } else if (value == 1) {
                        spaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray);
                        spaceTextView.setText("已停车");

                    }
                    canvas.drawBitmap(ImageUtils.view2Bitmap(spaceTextView), 600, 1375, null);
                    break;
                case 7:

                    if (value == 0) {
                        lastSpaceTextView.setBackgroundResource(R.mipmap.ic_carport_green_1);
                        lastSpaceTextView.setText("空闲");
                    } else if (value == 1) {
                        lastSpaceTextView.setBackgroundResource(R.mipmap.ic_carport_gray_1);
                        lastSpaceTextView.setText("已停车");

                    }
                    // The eighth berth sits apart from the row of seven, at 270, 1400.
                    canvas.drawBitmap(ImageUtils.view2Bitmap(lastSpaceTextView), 270, 1400, null);
                    break;
                default:
                    break;
            }
        }

        canvas.save();
        canvas.restore();
        return bitmap;
    }

}
