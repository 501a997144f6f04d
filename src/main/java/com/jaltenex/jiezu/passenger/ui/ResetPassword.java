/*
 * Lets the signed-in passenger set a new password and checks it locally before sending it through
 * ResetPassengerInfoTask. Only the passenger id and password are filled into the PassengerInfo. A
 * connect timeout is retried once on the secondary server, and the isTimeout flag decides which
 * close() callback dismisses the progress dialog. On success the new password is written both to
 * the LOGIN_INFO property section and to the cached passenger info.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.task.ResetPassengerInfoTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;
import com.jaltenex.jiezu.passenger.views.TopBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class ResetPassword extends AbstractActivity implements View.OnClickListener {

	private Button resetButton;
	private EditText password;
	private EditText rePassword;
	private static final String SECTION_LOGIN_INFO = "LOGIN_INFO";
	/**
	 * Opened on the LOGIN_INFO section in initViews, and used after a successful reset to store
	 * the new password under LOGIN_PWD.
	 */
	private PropertyConfig mPropertyConfig;

	@Override
	public void initViews() {

		setContentView(R.layout.reset_password);

		mPropertyConfig = new PropertyConfig(this, SECTION_LOGIN_INFO);

		initTopBar();
		initView();

	}

	private void initView() {

		// 新密码
		password = (EditText) findViewById(R.id.password);
		// 再次输入新密码
		rePassword = (EditText) findViewById(R.id.repassword);

		// The button reuses the id from the passenger info layout, so the switch below matches on
		// that id.
		resetButton = (Button) findViewById(R.id.reset_passenger_info_button);
		resetButton.setOnClickListener(this);
	}

	private void initTopBar() {

		TopBar _topBar = (TopBar) findViewById(R.id.topBar);

		_topBar.setLeftBtnBg(R.drawable.back_btn);

		_topBar.setLeftBtnVisiable(true);

		_topBar.setLeftButtonText(R.string.back);

		_topBar.setLeftButtonTextColor(Color.WHITE);

		_topBar.setTitleTextSize(18);

		_topBar.setTitleText(R.string.reset_passenger_info_title);

		_topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});

		_topBar.setRightBtnVisiable(false);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.reset_passenger_info_button:

			String _pwd = password.getText().toString().trim();
			String _rpwd = rePassword.getText().toString().trim();

			// Checks run in order and stop at the first failure. For example, "abc12" fails the
			// length check, "abc 123" fails the letters-or-digits check, and "abc123" with a
			// different confirmation fails the match check.
			if (_pwd.equals("")) {
				showMsg("密码不能为空");
				break;
			}
			if (_pwd.length() < 6) {
				showMsg("密码不能小于6位");
				break;
			}
			// The pattern must match the whole password, and trimming removes only leading and
			// trailing spaces. A space inside the password therefore makes it fail.
			if (!check("[a-zA-Z0-9]+", _pwd)) {
				showMsg("密码只能是数字或字母");
				break;
			}

			if (!_pwd.equals(_rpwd)) {
				showMsg(R.string.v_pwd);
				break;
			}

			PassengerInfo info = new PassengerInfo();

			info.id = mApplication.getPassengerInfo().id;

			info.password = _pwd;

			resetPassengerInfo(info);

			break;
		}

	}

	private boolean check(String reg, String field) {
		Pattern pattern = Pattern.compile(reg);

		Matcher m = pattern.matcher(field);

		return m.matches();
	};

	private void resetPassengerInfo(final PassengerInfo info) {

		DialogUtil.showDialog(this, getString(R.string.connect_server));

		final ResetPassengerInfoTask task = new ResetPassengerInfoTask(this,
				info, mApplication.getToken());

		task.setServer(mServer.toString());

		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

			// Set when the first attempt times out; while it is true, the outer close() leaves the
			// dialog open for the retry.
			boolean isTimeout = false;

			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				onSuccessHandler(response);
			}

			private void onSuccessHandler(JalteNexHttpResponse response) {
				LogUtil.debug(response.getBody());

				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(response.getBody());

					if (parser.getResponseCode() == BaseParser.SUCCESS) {

						// The stored password is committed before the cache is updated, so the
						// saved login data and the session agree once the screen closes.
						mPropertyConfig.save("LOGIN_PWD", info.password);
						mPropertyConfig.commit();
						mApplication.getPassengerInfo().password = info.password;
						showMsg(R.string.reset_passenger_info_success);
						onBackPressed();

					} else if (parser.getResponseCode() == 10000) {
						Toast.makeText(ResetPassword.this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
						onBackPressed();
						startActivity(new Intent(ResetPassword.this, Login.class));
					} else {

						showMsg(R.string.reset_passenger_info_failed);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ResetPassword.this, R.string.request_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFaild(Exception e) {

				// Only a connect timeout is retried, with the same task on the secondary server.
				// Any other error, or a second failure, shows a request error.
				if (e instanceof ConnectTimeoutException) {
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

						@Override
						public void onSuccess(
								JalteNexHttpResponse response) {
							onSuccessHandler(response);

						}

						@Override
						public void onFaild(Exception e) {
							Toast.makeText(ResetPassword.this,
									R.string.request_error, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public boolean close() {
							if (isTimeout) {
								DialogUtil.close();
							}
							return true;
						}

					});
				} else {
					Toast.makeText(ResetPassword.this,
							R.string.request_error, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public boolean close() {
				if (!isTimeout) {
					DialogUtil.close();
				}
				return !isTimeout;
			}
		});
	}

}
