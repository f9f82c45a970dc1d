/*
 * Shows one article or one advertisement, chosen by the uuid and isAdvertise extras of the
 * starting intent, and fetches it again on every onStart. For an article, loadArticle fills the
 * views and sets the like icon from the reply's status. It then calls loadRecordCount, which calls
 * addRecord, and setPraise runs when the like button is tapped. Each request is stored in the one
 * disposable field right after unSubscribe, so a new call replaces the last one. Advertisements
 * skip the counts and like parts and hide the counts layout.
 */
package com.braviria.wp.ui.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.network.ConsumerNext;
import com.braviria.wp.network.Network;
import com.braviria.wp.utils.ValueUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 文章详情
 */
public class ArticleDetailsActivity extends BaseActivity {

    /**
     * Uuid from the intent, sent unchanged as the key of every request on this screen.
     */
    private String articleUuid;
    private TextView titleView;
    private TextView typeView;
    private TextView timeView;
    private ImageView picView;
    private TextView contentView;
    private TextView readCountView;
    private TextView praiseCountView;
    private ImageView likeButton;
    /**
     * 1 means liked and any other value not liked. The like button flips it before the server
     * answers, so the next tap toggles from the flipped value.
     */
    private int likeStatus;
    private View countsLayout;

    /**
     * Decides in onStart which of the two load paths runs; read from the intent with false as the
     * default.
     */
    private boolean isAdvertise = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        articleUuid = intent.getStringExtra("uuid");
        isAdvertise = intent.getBooleanExtra("isAdvertise", false);
        // The layout must be set before initViews, because every view field is looked up from it.
        setContentView(R.layout.activity_article_details);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading from onStart rather than onCreate fetches the content again each time the screen
        // returns to the foreground. For articles this repeats the counts and add-record calls
        // too.
        if (isAdvertise) {
            loadAdvertisement();
        } else {
            loadArticle();
        }
    }

    private void loadAdvertisement() {
        unSubscribe();
        // Work runs on the io scheduler and results arrive on the main thread, so the onSuccess
        // bodies can update views directly.
        disposable = Network.create().advertisementGetone(articleUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // getValue gets an empty HashMap as the fallback for result, so the
                        // lookups below still run on a map when the reply lacks one.
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        titleView.setText(ValueUtils.getString(result.get("name")));
                        // Advertisements put the operator where articles show columnName.
                        typeView.setText(ValueUtils.getString(result.get("operator")));
                        timeView.setText(ValueUtils.getString(result.get("utime")));
                        Glide.with(ArticleDetailsActivity.this)
                                .load(ValueUtils.getString(result.get("imageUrl")))
                                .into(picView);
                        contentView.setText(ValueUtils.getString(result.get("content")));
                        // Advertisements have no read or like counts, so the whole counts block is
                        // hidden.
                        countsLayout.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    private void loadArticle() {
        unSubscribe();
        disposable = Network.create().articleGetone(articleUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        titleView.setText(ValueUtils.getString(result.get("name")));
                        typeView.setText(ValueUtils.getString(result.get("columnName")));
                        timeView.setText(ValueUtils.getString(result.get("utime")));
                        Glide.with(ArticleDetailsActivity.this)
                                .load(ValueUtils.getString(result.get("imageUrl")))
                                .into(picView);
                        contentView.setText(ValueUtils.getString(result.get("content")));
                        // The count views are cleared here; loadRecordCount fills them.
                        readCountView.setText("");
                        praiseCountView.setText("");

                        // status sets the first icon: 1 gives the blue like image and any other
                        // value the gray one.
                        likeStatus = ValueUtils.getInt(result.get("status"));
                        if (1 == likeStatus) {
                            likeButton.setImageResource(R.mipmap.btn_blue_like);
                        } else {
                            likeButton.setImageResource(R.mipmap.btn_gray_like);
                        }

                        // The listener is set again on each successful load. A tap flips
                        // likeStatus at once and sends the new value; for example, status 1
                        // becomes 0 and setPraise("0") is sent. The icon changes only in
                        // setPraise's success handler.
                        likeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (1 == likeStatus) {
                                    likeStatus = 0;
                                    setPraise("0");
                                } else {
                                    likeStatus = 1;
                                    setPraise("1");
                                }
                            }
                        });

                        // The counts are fetched only after the article has arrived, and the
                        // record is added only after the counts. Running the three calls one after
                        // another keeps each from disposing the others through the shared
                        // disposable.
                        loadRecordCount();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Fills the read and like counts from a successful reply, then moves the chain on to addRecord.
     */
    private void loadRecordCount() {
        unSubscribe();
        disposable = Network.create().articlerecordCount(articleUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        Map<String, Object> result = ValueUtils.getValue(
                                map.get("result"), new HashMap<String, Object>());
                        // Both counts are shown exactly as getString returns them, with no number
                        // formatting.
                        readCountView.setText(ValueUtils.getString(result.get("readCount")));
                        praiseCountView.setText(ValueUtils.getString(result.get("praiseCount")));
                        // Starting addRecord replaces this subscription in disposable, which is
                        // harmless because this reply has already been handled.
                        addRecord();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * The new status is "0" or "1". Because of unSubscribe, a tap during the
     * count or add-record calls cancels whichever of them is still running.
     */
    private void setPraise(String newStatus) {
        unSubscribe();
        disposable = Network.create().articlerecordSetpraise(articleUuid, newStatus)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        // The icon follows the status that was sent; the reply body is not read.
                        if ("1".equals(newStatus)) {
                            likeButton.setImageResource(R.mipmap.btn_blue_like);
                        } else {
                            likeButton.setImageResource(R.mipmap.btn_gray_like);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    private void addRecord() {
        unSubscribe();
        // The reply body is not used; only sending the request matters here.
        disposable = Network.create().articlerecordAddrecord(articleUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerNext<Map<String, Object>>(this) {
                    @Override
                    public void onSuccess(Map<String, Object> map) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }
                    public void onError(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Every view field is assigned here. onCreate calls this before onStart starts any load, so
     * the success handlers never see null views.
     */
    private void initViews() {
        initToolbarOnBack("", (Toolbar) findViewById(R.id.toolbar));
        titleView = findViewById(R.id.a_article_details_titleName_tv);
        typeView = findViewById(R.id.a_article_details_type_tv);
        timeView = findViewById(R.id.a_article_details_time_tv);
        picView = findViewById(R.id.a_article_details_pic_iv);
        contentView = findViewById(R.id.a_article_details_content_tv);
        // number_tv holds the read count and number_tv1 the like count.
        readCountView = findViewById(R.id.a_article_details_number_tv);
        praiseCountView = findViewById(R.id.a_article_details_number_tv1);
        likeButton = findViewById(R.id.a_article_details_state_iv);
        countsLayout = findViewById(R.id.a_article_details_layout);

    }
}
