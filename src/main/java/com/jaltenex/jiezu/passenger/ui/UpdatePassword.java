/*
 * Shows a password-change page with only a black back button and a black title. It sets no input
 * handling, so the screen only displays the update_pwd layout.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.graphics.Color;

import com.jaltenex.jiezu.passenger.views.TopBar;

public class UpdatePassword extends AbstractActivity{

	private TopBar topBar;
	
	@Override
	public void initViews() {
		setContentView(R.layout.update_pwd);
		
		topBar = (TopBar) findViewById(R.id.top_bar);
		
		// The label and title are literal Chinese strings, not resources.
		topBar.setLeftButtonText("返回");
		topBar.setLeftButtonTextColor(Color.BLACK);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		topBar.setRightBtnVisiable(false);
		topBar.setTitleText("密码修改");
		topBar.setTitleTextColor(Color.BLACK);
		topBar.setTitleTextSize(18);
	}

}
