/*
 * Opens a web page chosen by the "urlType" extra: 1 shows an advert (from "linkUrl" or a
 * uuid-based app page), 2 a news article and 3 the carport page; other values load nothing. Pages
 * on the app's own host get the login token as a "token" request header, while other links load
 * without it. Two static client classes hold the activity weakly and show, fill and hide the
 * progress bar; followed http and https links stay inside the WebView. The back key walks the web
 * history before leaving.
 */
package com.braviria.wp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.braviria.wp.App;
import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseActivity {
    
    /**
     * Path and query prefix that is completed with the uuid extra for advert pages on the app
     * host.
     */
    private String advertPath = "/advertisement/app_advert.html?uuid=";
    private String linkUrl = "";

    private String articlePath = "/article/app_article.html?uuid=";

    private String carportPath = "/parkDetail/app_carport.html";
    private String uuid;
    private int urlType;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private WebView webView;
    private boolean webBackEnabled = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        uuid = intent.getStringExtra("uuid");
        urlType = intent.getIntExtra("urlType", 0);
        linkUrl = intent.getStringExtra("linkUrl");
        setContentView(R.layout.activity_webview);
        initToolbar("");
        loadPage();
    }

    private void loadPage() {
        progressBar = findViewById(R.id.a_webview_progressBar);
        webView = findViewById(R.id.a_webview_webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled, while file access, caching, DOM storage, databases, app cache and
        // saved form data are all turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSaveFormData(false);
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new ProgressChromeClient(this));

        Map<String, String> headers = new HashMap<>();
        // The token from App is attached only to the loads below that target the app host.
        headers.put("token", App.getLoginToken());

        switch (urlType) {
            case 1: // 广告页面
                if (StringUtils.isEmpty(linkUrl) && !StringUtils.isEmpty(uuid)) {
                    webView.loadUrl("https://app.example" + advertPath + uuid, headers);
                } else if (isAppHost(linkUrl)) {
                    webView.loadUrl(linkUrl, headers);
                } else {
                    webView.loadUrl(linkUrl);
                }
                break;
            case 2: // 新闻
                // The current time in milliseconds is appended as "date", so each article request
                // has a different URL.
                String url = "https://app.example" + articlePath + uuid + "&date=" + new Date().getTime();
                webView.loadUrl(url, headers);
                break;
            case 3: // 车位
                webView.loadUrl("https://app.example" + carportPath, headers);
                break;
        }
    }

    /**
     * Accepts only an https URL whose host is app.example, ignoring case; null or empty input
     * returns false.
     */
    private static boolean isAppHost(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "app.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history while there is one, whereas the toolbar arrow
        // finishes the activity at once.
        if (webView.canGoBack() && webBackEnabled) {
            webView.goBack(); // 返回上一个页面
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void initToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.btn_white_toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private static class PageWebViewClient extends WebViewClient {

        private final WeakReference<WebViewActivity> activityRef;

        PageWebViewClient(WebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            activityRef.get().webBackEnabled = true;
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activityRef.get().progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebViewActivity activity = activityRef.get();
            super.onPageStarted(view, url, favicon);
            activity.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private static class ProgressChromeClient extends WebChromeClient {

        private final WeakReference<WebViewActivity> activityRef;

        ProgressChromeClient(WebViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 and is passed straight to the progress bar.
            activityRef.get().progressBar.setProgress(newProgress);
        }

        /**
         * Overridden as empty, so the page title is not shown and the toolbar keeps the empty
         * title set in onCreate.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    }
}
