/*
 * Shows a disclaimer web page in a WebView under a top bar whose left button goes back and whose
 * right button is hidden.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.graphics.Color;
import android.webkit.WebView;

import com.jaltenex.jiezu.passenger.views.TopBar;

public class DisclaimerActivity extends AbstractActivity {

	@Override
	public void initViews() {
		setContentView(R.layout.disclaimer);

		TopBar topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {

			@Override
			public void onClick() {
				DisclaimerActivity.this.onBackPressed();
			}
		});

		topBar.setRightBtnVisiable(false);

		topBar.setTitleText(R.string.setting_disclaimer);

		topBar.setTitleTextColor(Color.WHITE);

		topBar.setTitleTextSize(18);

		WebView webView = (WebView) findViewById(R.id.myWebView);
		// The page is loaded from a fixed remote address each time the views are built, so it
		// needs network access to display.
		webView.loadUrl("http://www.app-site.example/disclaimer1.html");

	}
}
