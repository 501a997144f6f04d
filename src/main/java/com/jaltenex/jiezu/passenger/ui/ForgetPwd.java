/*
 * Password recovery screen: the user enters a phone number and taps the button, which sends the
 * number to the server. The button stays disabled while the request runs. Every failure path
 * (empty input, a non-success code, a parse error or a transport failure) re-enables it. Success
 * shows a message and hands the button to a DialogCounterTask with 60.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.task.DialogCounterTask;
import com.jaltenex.jiezu.passenger.task.GetPasswordTask;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.json.JSONException;

/**
 * 找回密码界面
 *
 */
public class ForgetPwd extends AbstractActivity {
	private EditText phoneNumber;
	private Button getPassword;
	private TopBar topBar;

	@Override
	public void initViews() {
		setContentView(R.layout.forget_pwd);
		topBar = (TopBar) findViewById(R.id.top_bar);
		phoneNumber = (EditText) findViewById(R.id.activate_code);
		getPassword = (Button) findViewById(R.id.forgot_pwd);
		getPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPasswordFromServer();
			}
		});
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftButtonTextColor(Color.WHITE);
		topBar.setRightBtnVisiable(false);
		topBar.setTitleTextColor(Color.WHITE);
		topBar.setTitleTextSize(18);
		topBar.setTitleText(R.string.forgot_password_title);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				// Back opens Login and then backs out of this screen.
				startActivity(new Intent(ForgetPwd.this, Login.class));
				ForgetPwd.this.onBackPressed();
			}
		});


	}

	private void getPasswordFromServer() {
		// Disabling the button before validation blocks repeated taps. validate() re-enables it
		// when it rejects the input, because no request is sent in that case.
		getPassword.setEnabled(false);
		if (validate()) {
			GetPasswordTask task = new GetPasswordTask(phoneNumber.getText()
					.toString());
			task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
				@Override
				public void onSuccess(JalteNexHttpResponse body) {
					DefaultParser mParser = new DefaultParser();
					try {
						mParser.doParse(body.getBody());
						if (mParser.getResponseCode() == BaseParser.SUCCESS) {
							showMsg(R.string.get_password_success);
							new DialogCounterTask(getPassword, 60).start();
						} else if (mParser.getResponseCode() == 4006) {
							showMsg(R.string.error_code_4006);
							getPassword.setEnabled(true);
						} else {
							showMsg(R.string.get_password_failed);
							getPassword.setEnabled(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showMsg(R.string.get_password_failed);
						getPassword.setEnabled(true);
					}
				}

				@Override
				public void onFaild(Exception e) {
					showMsg(R.string.get_password_failed);
					getPassword.setEnabled(true);
					LogUtil.error("get password error", e);
				}

				@Override
				public boolean close() {
					return true;
				}
			});
		}
	}

	/**
	 * Only an empty field is rejected; the text is not otherwise checked as a phone number.
	 */
	private boolean validate() {
		boolean validate = true;
		String phone = phoneNumber.getText().toString();
		if (phone == null || "".equals(phone)) {
			showMsg(R.string.v_form);
			getPassword.setEnabled(true);
			validate = false;
		}
		return validate;
	}
}
