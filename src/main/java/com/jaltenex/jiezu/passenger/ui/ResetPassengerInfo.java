/*
 * Lets the signed-in passenger change their name and gender, starting from the values cached in
 * the application's passenger info. The name is checked locally, then a ResetPassengerInfoTask
 * sends the id, name and gender to the main server. On a connect timeout the same task is pointed
 * at the secondary server and run again. Both attempts share onSuccessHandler, which updates the
 * cache on success and sends the user back to Login on code 10000.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.task.ResetPassengerInfoTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class ResetPassengerInfo extends AbstractActivity implements
		View.OnClickListener {

	private Button resetButton;
	private EditText username;
	private RadioGroup radioGroup;
	/**
	 * Holds 1 or 0 once a radio button is checked, and is sent as a string.
	 */
	private int gender = - 1; // 用户性别，1男，0女
	
	private RadioButton rbtMale;
	
	private RadioButton rbtFemale;
	
	@Override
	public void initViews() {

		setContentView(R.layout.reset_passenger_info);
		initTopBar();

		initView();
		
		initData();
	}

	/**
	 * Any cached gender other than "1", including null, checks the female button. The group
	 * listener is already registered by now, so this check also sets the gender field.
	 */
	private void initData() {

		String gender = mApplication.getPassengerInfo().gender;
		
		if("1".equals(gender)){
			rbtMale.setChecked(true);
		}else{
			rbtFemale.setChecked(true);
		}
	}

	private void initView() {

		// 姓名
		username = (EditText) findViewById(R.id.username);
		username.setText(mApplication.getPassengerInfo().name);

		// 男女性别选择
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Maps the checked button's label to the gender field: the male string gives 1, any other
		// label gives 0.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 获取当前选中的RadioButton的实例
				int id = group.getCheckedRadioButtonId();
				RadioButton rb = (RadioButton) findViewById(id);
				// 获取当前选中的RadioButton上面的文字
				String gd = rb.getText().toString();

				if (gd.equals(getString(R.string.register_male))) {
					gender = 1;
				} else {
					gender = 0;
				}
			}
		});

		resetButton = (Button) findViewById(R.id.reset_passenger_info_button);
		resetButton.setOnClickListener(this);

		rbtMale  = (RadioButton)findViewById(R.id.male);
		
		rbtFemale  = (RadioButton)findViewById(R.id.female);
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

			String _name = username.getText().toString().trim();

			// The pattern must match the whole trimmed name: CJK ideographs, Latin letters and
			// digits, at least one character. So "张三A1" passes, while an empty name or "a b"
			// fails.
			if (!check("[\u4e00-\u9fa5aa-zA-Z0-9]+", _name)) {
				showMsg("用户名只能为汉字，英文或数字");

				break;
			}

			PassengerInfo info = new PassengerInfo();

			info.id = mApplication.getPassengerInfo().id;

			info.name = _name;

			// Turns 1 or 0 into "1" or "0". It would give "-1" if no button had ever been checked.
			info.gender = gender + "";

			resetPassengerInfo(info);
			break;
		}

	}

	/**
	 * Compiles the pattern on every call; matches() requires the entire field to fit the pattern,
	 * not just a part of it.
	 */
	private boolean check(String reg, String field) {
		Pattern pattern = Pattern.compile(reg);
		Matcher m = pattern.matcher(field);

		return m.matches();
	};

	private void resetPassengerInfo(final PassengerInfo info) {

		// The dialog opened here is closed by one of the two close() callbacks below.
		DialogUtil.showDialog(this, getString(R.string.connect_server));

		final ResetPassengerInfoTask task = new ResetPassengerInfoTask(this,
				info, mApplication.getToken());

		task.setServer(mServer.toString());

		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

			// Set once the first attempt times out. The close() methods of both attempts read it
			// to decide which one dismisses the dialog.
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

						showMsg(R.string.reset_passenger_info_success);

						// Only non-empty values overwrite the cached passenger info, so other
						// screens see the new name and gender.
						if (info.name != null && !"".equals(info.name)) {

							mApplication.getPassengerInfo().name = info.name;
						}

						if (info.gender != null && !"".equals(info.gender)) {

							mApplication.getPassengerInfo().gender = info.gender;
						}

						onBackPressed();

					} else if (parser.getResponseCode() == 10000) {
						Toast.makeText(ResetPassengerInfo.this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
						onBackPressed();
						startActivity(new Intent(ResetPassengerInfo.this, Login.class));
					} else {

						showMsg(R.string.reset_passenger_info_failed);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ResetPassengerInfo.this,
							R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFaild(Exception e) {

				// Only a connect timeout triggers the retry on the secondary server. Any other
				// failure, or a second failure, just shows a request error.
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
							Toast.makeText(ResetPassengerInfo.this,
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
					Toast.makeText(ResetPassengerInfo.this,
							R.string.request_error, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public boolean close() {
				// While the retry is pending, the dialog stays open; the retry's own close()
				// dismisses it.
				if (!isTimeout) {
					DialogUtil.close();
				}
				return !isTimeout;
			}
		});
	}

}
