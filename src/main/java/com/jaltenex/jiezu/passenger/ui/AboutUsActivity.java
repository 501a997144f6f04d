/*
 * Shows an about screen. Its top bar has a back button and no right button, and a text view shows
 * the app's version name read from the package manager. The layout is set in initViews, which the
 * base activity calls at the end of onCreate.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.views.TopBar;

public class AboutUsActivity extends AbstractActivity {

	@Override
	public void initViews() {
		setContentView(R.layout.about_us);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setTitleText(R.string.setting_about_us);
		topBar.setTitleTextSize(18);
		// 0xffffffff is opaque white in ARGB.
		topBar.setTitleTextColor(0xffffffff);
		
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		
		topBar.setRightBtnVisiable(false);
		
		TextView tv = (TextView) findViewById(R.id.version);
		// If the lookup throws NameNotFoundException, the trace is printed and the version view
		// keeps its layout text.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			tv.setText(getString(R.string.version) + " : " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
