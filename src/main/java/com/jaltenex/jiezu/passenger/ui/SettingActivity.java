/*
 * Builds the settings menu. Each row registers this activity as its click listener, and onClick
 * opens the matching screen by view id. Personal info, history orders, booking orders, password
 * reset, disclaimer, usage guide and about us each start an activity. Feedback instead opens the
 * Umeng feedback screen.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.jaltenex.jiezu.passenger.views.TopBar;
import com.umeng.fb.UMFeedbackService;

public class SettingActivity extends AbstractActivity implements
		View.OnClickListener {

	@Override
	public void initViews() {
		setContentView(R.layout.setting);
		// This layout uses top_bar as the bar id, where the reset screens use topBar.
		TopBar _topBar = (TopBar) findViewById(R.id.top_bar);
		_topBar.setRightBtnVisiable(false);
		_topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		_topBar.setLeftButtonText(R.string.back);
		_topBar.setLeftButtonTextColor(Color.WHITE);
		_topBar.setTitleText(R.string.setting);
		_topBar.setTitleTextSize(18);

		findViewById(R.id.setting_consumer_info).setOnClickListener(this);
		findViewById(R.id.setting_about_us).setOnClickListener(this);
		findViewById(R.id.setting_use_manual).setOnClickListener(this);
		findViewById(R.id.setting_disclaimer).setOnClickListener(this);
		findViewById(R.id.setting_history).setOnClickListener(this);
		findViewById(R.id.setting_feedback).setOnClickListener(this);
		findViewById(R.id.setting_reset_password).setOnClickListener(this);

		// Every row registered here must have a case in onClick, or a click on it does nothing.
		findViewById(R.id.setting_my_booking_orders).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.setting_consumer_info: // 个人信息
			// Every case starts its target with a plain Intent and no extras, so each screen loads
			// its data on its own.
			startActivity(new Intent(this, ConsumerInfo.class));
			break;
		case R.id.setting_history: // 历史订单
			startActivity(new Intent(this, HistoryOrders.class));
			break;
		case R.id.setting_my_booking_orders:// 预约订单
			startActivity(new Intent(this, MyBookingOrderActivity.class));
			break;
		case R.id.setting_reset_password: // 修改密码
			startActivity(new Intent(this, ResetPassword.class));
			break;
		case R.id.setting_disclaimer: // 免责声明
			startActivity(new Intent(this, DisclaimerActivity.class));
			break;
		case R.id.setting_feedback: // 意见反馈
			// Feedback is handled by the Umeng SDK instead of an activity, and its back button is
			// made visible after it opens.
			UMFeedbackService.openUmengFeedbackSDK(this);
			UMFeedbackService.setGoBackButtonVisible();
			break;
		case R.id.setting_use_manual: // 使用说明
			// The usage guide reuses the wizard slides, which close on a tap at the last slide.
			startActivity(new Intent(this, WizardActivity.class));
			break;
		case R.id.setting_about_us: // 关于我们
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		}
	}
}
