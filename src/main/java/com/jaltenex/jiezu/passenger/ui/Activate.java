/*
 * Account activation screen: it reads the account and password from the launching intent, shows
 * the account, and requests an activation code as soon as the views are built. The user types the
 * received code and taps activate, which sends account and code to the server. A success response
 * opens Login with the account, password and an "active" extra, then backs out of this screen.
 * Each request shows a progress dialog that the request's close() callback dismisses.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.task.ActiveAccountTask;
import com.jaltenex.jiezu.passenger.task.DialogCounterTask;
import com.jaltenex.jiezu.passenger.task.GetActiveCodeTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.json.JSONException;

/**
 * 激活账号用的Activity类。
 *
 */
public class Activate extends AbstractActivity implements View.OnClickListener {
	private TextView mobileNumber;
	private EditText mActiveCodeEditText;
	private Button mActiveAccountButton;
	private Button mGetActiveCodeButton;
	private TopBar topBar;
	private String account;
	private String password;

	@Override
	public void initViews() {
		setContentView(R.layout.activate);
		topBar = (TopBar) findViewById(R.id.top_bar);
		mActiveCodeEditText = (EditText) findViewById(R.id.activate_code);
		topBar.setLeftButtonText(R.string.cancel);
		topBar.setRightBtnVisiable(false);
		topBar.setLeftButtonTextColor(Color.WHITE);
		topBar.setTitleTextColor(Color.WHITE);
		topBar.setTitleTextSize(18);
		topBar.setTitleText(R.string.active_title);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				// Cancel opens Login first and then backs out, so the user ends up on the login
				// screen rather than on whatever was under this one.
				startActivity(new Intent(Activate.this, Login.class));
				Activate.this.onBackPressed();
			}
		});
		mActiveAccountButton = (Button) findViewById(R.id.activeAccount);
		mGetActiveCodeButton = (Button) findViewById(R.id.getActiveCode);
		mActiveAccountButton.setOnClickListener(this);
		mGetActiveCodeButton.setOnClickListener(this);
		// getStringExtra returns null for a missing extra, so without these extras a null account
		// is what gets displayed and sent in requests.
		account = getIntent().getStringExtra("account");
		password = getIntent().getStringExtra("password");

		mobileNumber = (TextView) findViewById(R.id.mobile);
		mobileNumber.setText(account);
		// Requests a code immediately, so opening the screen triggers one server request without
		// any tap.
		getActiveCode();
	}

	/**
	 * This method is used to get active code form server.
	 */
	private void getActiveCode() {
		DialogUtil.showDialog(Activate.this, getString(R.string.active_get_active_code));
		GetActiveCodeTask task = new GetActiveCodeTask(account);
		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(resp.getBody());
					// Only BaseParser.SUCCESS disables the get-code button and hands it to a
					// DialogCounterTask with 60. Any other code leaves the button enabled and
					// shows the server's own message, and a JSON parse error shows the exception
					// message instead.
					if (parser.getResponseCode() == BaseParser.SUCCESS) {
						mGetActiveCodeButton.setEnabled(false);
						new DialogCounterTask(mGetActiveCodeButton, 60).start();
					} else {
						showMsg(parser.getResponseMsg());
					}
				} catch (JSONException e) {
					showMsg(e.getMessage());
					e.printStackTrace();
				}
			}

			@Override
			public void onFaild(Exception e) {
				showMsg(e.getMessage());
			}

			@Override
			public boolean close() {
				DialogUtil.close();
				return true;
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			/**
			 * 当点击在获取激活码按钮的时候。
			 */
			case R.id.getActiveCode:
				getActiveCode();
				break;
			/**
			 * 当点击在激活码按钮的时候。
			 */
			case R.id.activeAccount:
				String activeCode = mActiveCodeEditText.getText().toString();
				// An empty field stops here, before any dialog is shown or request is sent.
				if (activeCode == null || "".equals(activeCode)) {
					showMsg(R.string.active_active_code_empty);
					return;
				}
				DialogUtil.showDialog(Activate.this, getString(R.string.active_loading));
				ActiveAccountTask accountTask = new ActiveAccountTask(account, activeCode);
				accountTask.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
					@Override
					public void onSuccess(JalteNexHttpResponse resp) {
						DefaultParser mParser = new DefaultParser();
						try {
							mParser.doParse(resp.getBody());
							// Two codes are accepted. SUCCESS shows the success string, opens
							// Login carrying account, password and "active", then backs out. 4005
							// only shows the error_code_4005 string and keeps the user here. Any
							// other code, a parse error or a transport failure shows the generic
							// activation-failed string.
							if (mParser.getResponseCode() == BaseParser.SUCCESS || mParser.getResponseCode() == 4005) {
								if (mParser.getResponseCode() == 4005) {
									showMsg(R.string.error_code_4005);
								} else {
									showMsg(R.string.active_active_success);

									Intent intent = new Intent(Activate.this, Login.class);
									intent.putExtra("account", account);
									intent.putExtra("password", password);
									intent.putExtra("active", "active");
									startActivity(intent);
									onBackPressed();
								}
							} else {
								showMsg(R.string.active_active_failed);
							}

						} catch (JSONException e) {
							showMsg(R.string.active_active_failed);
							e.printStackTrace();
						}
					}

					@Override
					public void onFaild(Exception e) {
						showMsg(R.string.active_active_failed);
						e.printStackTrace();
					}

					@Override
					public boolean close() {
						// Dismisses the dialog shown before this request.
						DialogUtil.close();
						return true;
					}
				});
				break;
			default:
				break;
		}
	}
}
