/*
 * Signs a passenger in, either from the form or automatically from credentials handed over by an
 * intent or saved earlier, and then opens the map, activation or registration screen depending on
 * the result. Saved credentials, the remember flag, the last user id and a one-time wizard flag
 * are kept in the "LOGIN_INFO" PropertyConfig opened in initViews, which must run before onResume
 * reads it. doLogin is the single path to the server: it shows the loading dialog built by
 * onCreateDialog, runs PassengerLoginTask asynchronously, and on success stores the parsed
 * PassengerInfo in the application before finishing.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.PassengerParser;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.task.PassengerLoginTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.json.JSONException;

public class Login extends AbstractActivity implements View.OnClickListener {

	private EditText account;
	private EditText pwd;
	private TextView forgotPassword;
	private PropertyConfig mPropertyConfig;
	private CheckBox mRememberCbx;
	/**
	 * Set from the "Logout" intent extra on each resume; while true, autoLogin does nothing, so
	 * form or saved credentials are only filled in, not sent.
	 */
	private boolean isLogout = false;

	/**
	 * Right top-bar button: opens Register and finishes this screen.
	 */
	private TopBar.OnTopBarBtnClick topBarListener = new TopBar.OnTopBarBtnClick() {
		@Override
		public void onClick() {
			startActivity(new Intent(Login.this, Register.class));
			finish();
		}
	};

	@Override
	public void initViews() {
		setContentView(R.layout.login);

		// Must be created before startWizardIf and onResume, both of which read it.
		mPropertyConfig = new PropertyConfig(this, "LOGIN_INFO");
		startWizardIf();
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setLeftBtnVisiable(false);
		topBar.setLeftBtnBg(R.drawable.back_blue_btn);

		topBar.setRightButtonText(R.string.btn_register);
		topBar.setTitleTextSize(18);
		topBar.setTitleText(R.string.login);
		topBar.setRightButtonOnClickListener(topBarListener);
		topBar.setRightBtnBg(R.drawable.button_blue_bg);
		final Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		account = (EditText) findViewById(R.id.account);
		pwd = (EditText) findViewById(R.id.password);
		mRememberCbx = (CheckBox) findViewById(R.id.cbxRememberPwd);

		forgotPassword = (TextView) findViewById(R.id.forgot_password_text);
		forgotPassword.getPaint().setUnderlineText(true);
		forgotPassword.setOnClickListener(this);

	}

	/**
	 * Launches the wizard when the stored "Wizard" value is 0, then writes 1 and commits, so later
	 * launches skip it while that value stays 1.
	 */
	private void startWizardIf() {
		int first = mPropertyConfig.getInt("Wizard");
		if (first == 0) {
			startActivity(new Intent(Login.this, WizardActivity.class));
			mPropertyConfig.save("Wizard", 1);
			mPropertyConfig.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so the flag always reflects the intent currently attached to
		// this activity.
		isLogout = getIntent().getBooleanExtra("Logout", false);
		// An intent whose "active" extra equals "active" supplies the credentials; otherwise the
		// saved ones are used, but only when LOGIN_SAVE_PWD is 1, which doLogin writes when the
		// remember box is checked.
		if (getIntent().getStringExtra("active") != null
				&& getIntent().getStringExtra("active").equals("active")) {
			String account = getIntent().getStringExtra("account");
			String password = getIntent().getStringExtra("password");
			if (account != null && password != null) {
				this.account.setText(account);
				this.pwd.setText(password);
				autoLogin(account, password);
			}
		} else {
			if (mPropertyConfig.getInt("LOGIN_SAVE_PWD") == 1) {
				this.account.setText(mPropertyConfig
						.getString("LOGIN_ACCOUNT"));
				this.pwd.setText(mPropertyConfig
						.getString("LOGIN_PWD"));
				// Re-checks the box so that a later successful login keeps the credentials saved.
				mRememberCbx.setChecked(true);
				autoLogin(mPropertyConfig.getString("LOGIN_ACCOUNT"),
						mPropertyConfig.getString("LOGIN_PWD"));
			}
		}

	}

	private void autoLogin(String account, String password) {
		if (!isLogout)
			doLogin(account, password);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgot_password_text:
			startActivity(new Intent(this, ForgetPwd.class));
			finish();
			break;
		case R.id.login:
			final String accountText = account.getText().toString();
			final String pwdText = pwd.getText().toString();
			// Either field empty: show the form message and send nothing.
			if (accountText.equals("") || pwdText.equals("")) {
				showMsg(R.string.v_form);
				return;
			}
			doLogin(accountText, pwdText);
			break;
		default:
			break;
		}

	}

	private void doLogin(final String account, final String pwd) {
		Bundle bundle = new Bundle();
		bundle.putString("message", "Loading...");
		// Kept so close only dismisses a dialog that was actually shown.
		final boolean displayed = showDialog(DIALOG.LOADING, bundle);
		final PassengerLoginTask login = new PassengerLoginTask(account, pwd);
		login.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				PassengerParser p = new PassengerParser();
				PassengerInfo info = null;
				try {
					info = p.doParse(resp.getBody());
				} catch (JSONException e) {
					// A body that fails to parse shows the exception message and returns before
					// any response code is examined.
					e.printStackTrace();
					showMsg(e.getMessage());
					return;
				}
				if (p.getResponseCode() == BaseParser.SUCCESS) {
					mApplication.setPassengerInfo(info);
					// A checked box saves account, password and flag 1; an unchecked one writes
					// only flag 0, which stops onResume from auto-filling while the earlier
					// account and password keys are left as they were.
					if (mRememberCbx.isChecked()) {
						mPropertyConfig.save("LOGIN_ACCOUNT", account);
						mPropertyConfig.save("LOGIN_PWD", pwd);
						mPropertyConfig.save("LOGIN_SAVE_PWD", 1);
					} else {
						mPropertyConfig.save("LOGIN_SAVE_PWD", 0);
					}
					// The id is saved on every successful login whatever the remember box says;
					// commit persists all the writes above together.
					mPropertyConfig.save("LOGIN_ID", info.id);
					mPropertyConfig.commit();
					startActivity(new Intent(Login.this, MapUI.class));
					finish();
				} else if (p.getResponseCode() == 4007) {
					DialogUtil.showDialog(Login.this, "",
							getString(R.string.error_code_4007),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(Login.this,
											Activate.class);
									intent.putExtra("account", account);
									intent.putExtra("password", pwd);
									startActivity(intent);
									finish();

								}
							});
				} else if (p.getResponseCode() == 4004) {
					showMsg(R.string.error_code_4004);
				} else if (p.getResponseCode() == 4016) {
					showMsg(R.string.account_locked);
				} else {
					showMsg(R.string.login_faild);
				}
			}

			@Override
			public void onFaild(Exception e) {
				showMsg(R.string.login_faild);
			}

			@Override
			public boolean close() {
				if (displayed)
					dismissDialog(DIALOG.LOADING);
				return true;
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch (id) {
		// Android builds a managed dialog once per id, so the message taken from the first
		// showDialog bundle is the one kept on later reuse.
		case DIALOG.LOADING:
			String message = bundle.getString("message");
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(message);
			break;
		default:
			dialog = super.onCreateDialog(id, bundle);
		}
		return dialog;

	}

}
