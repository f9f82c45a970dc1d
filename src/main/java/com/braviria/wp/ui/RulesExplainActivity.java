/*
 * Displays a named document in a WebView. The "name" extra sets the toolbar title and picks the
 * content. For "注册协议" (registration agreement), the DOCX at docxPath is passed to WordUtil and the
 * HTML path it exposes is loaded as a file URL.
 */
package com.braviria.wp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.braviria.wp.R;
import com.braviria.wp.base.BaseActivity;
import com.braviria.wp.utils.SDCardUtils;
import com.braviria.wp.utils.WordUtil;

public class RulesExplainActivity extends BaseActivity {
	/**
	 * A fixed location under the SD card path from SDCardUtils, read each time the agreement page
	 * opens.
	 */
	public static String docxPath = SDCardUtils.getSDCardPath() + "/00WisdomPark/register.docx";
	
	private String pageName;
	private WebView webView;
    
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Intent intent = getIntent();
    	pageName = intent.getStringExtra("name");
    	
    	setContentView(R.layout.activity_rules_explain);

        initViews();
        loadDocument();
    }

	private void loadDocument() {
		// pageName must be non-null, because switching on a null String throws
		// NullPointerException. Any other name leaves the WebView empty.
		switch(pageName) {
			case "注册协议":
				WordUtil wordUtil = new WordUtil(docxPath);
				webView.loadUrl("file:///" + wordUtil.htmlPath);
				break;
		}
	}
    
	private void initViews() {
		Toolbar toolbar = findViewById(R.id.toolbar);
    	initToolbarOnBack(pageName, toolbar);
        
        webView = findViewById(R.id.content);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置出现缩放工具
        webSettings.setUseWideViewPort(true);//自适应屏幕
    }
}
