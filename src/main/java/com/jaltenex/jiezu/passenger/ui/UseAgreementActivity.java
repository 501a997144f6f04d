/*
 * Shows the user agreement by loading a remote web page into a WebView. It reuses the disclaimer
 * layout and puts a back button in the top bar.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.graphics.Color;
import android.webkit.WebView;

import com.jaltenex.jiezu.passenger.views.TopBar;

public class UseAgreementActivity extends AbstractActivity{
	
	@Override
	public void initViews() {
		setContentView(R.layout.disclaimer);
		
		final TopBar _topBar = (TopBar) findViewById(R.id.topBar);

		_topBar.setLeftButtonText(R.string.back);
		_topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		_topBar.setRightBtnVisiable(false);
		_topBar.setTitleText(R.string.register_use_agreement);
		_topBar.setTitleTextColor(Color.WHITE);
		_topBar.setTitleTextSize(18);
		
		WebView webView = (WebView)findViewById(R.id.myWebView);
		// The page comes from the network each time the screen opens, so it shows content only
		// when the device is online.
		webView.loadUrl("http://www.passenger-app.example/userdesc.html");
	}
}
