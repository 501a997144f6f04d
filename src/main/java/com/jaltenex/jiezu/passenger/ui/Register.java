/*
 * Collects a new passenger's name, gender, phone, password, confirmation and email, checks them on
 * the device, and sends them with RegisterTask. onClick runs the checks in a fixed order and stops
 * at the first failure with a message, so the request goes out only when every check passes and
 * the use agreement is ticked. On a success code the parsed PassengerInfo is stored in the
 * application and the user is sent to Activate with the returned mobile and password; other codes
 * show a message. The radio group keeps the gender field current for doRegister.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.PassengerParser;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.task.RegisterTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class Register extends AbstractActivity implements View.OnClickListener {

	private TopBar topBar;
	private Button register;
	private TextView email;
	private EditText tel;
	private EditText pwd;
	private EditText nickName;
	private EditText rpwd;
	private RadioGroup radioGroup;
	/**
	 * 1 for the male option and 0 otherwise; starts at 1 until the radio group reports a change.
	 */
	private int gender = 1;
	private TextView useAgreementTextView;
	private CheckBox useAgreementCheckBox;

	/**
	 * Used for the left button and the hidden right button: goes back, then opens Login.
	 */
	private TopBar.OnTopBarBtnClick topBarListener = new TopBar.OnTopBarBtnClick() {
		public void onClick() {
			onBackPressed();
			startActivity(new Intent(Register.this, Login.class));
		}
	};

	@Override
	public void initViews() {
		setContentView(R.layout.register);
		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftBtnBg(R.drawable.back_blue_btn);

		topBar.setRightButtonText(R.string.btn_register);
		topBar.setTitleText(R.string.title_reg);
		topBar.setRightButtonOnClickListener(topBarListener);
		topBar.setRightBtnBg(R.drawable.button_blue_bg);

		topBar.setTitleTextColor(Color.WHITE);
		topBar.setTitleTextSize(18);

		topBar.setRightBtnVisiable(false);
		topBar.setLeftButtonOnClickListener(topBarListener);
		email = (TextView) findViewById(R.id.email);
		tel = (EditText) findViewById(R.id.tel);
		pwd = (EditText) findViewById(R.id.pwd);
		nickName = (EditText) findViewById(R.id.nick_name);
		rpwd = (EditText) findViewById(R.id.confirm_pwd);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);

		useAgreementTextView = (TextView) findViewById(R.id.useAgreement);
		useAgreementTextView.getPaint().setUnderlineText(true);
		useAgreementTextView.setOnClickListener(this);
		useAgreementCheckBox = (CheckBox) findViewById(R.id.useAgreementCbx);
		
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Compares the checked button's label with the male string resource, so any other
				// label maps to 0.
				int id = group.getCheckedRadioButtonId();
				RadioButton tmpButton = (RadioButton)findViewById(id);
				String genderStr = tmpButton.getText().toString();
				if(genderStr.equals(getString(R.string.register_male))) {
					gender = 1;
				} else {
					gender = 0;
				}
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.useAgreement:
			startActivity(new Intent(this, UseAgreementActivity.class));
			break;
		case R.id.register:
			String emailText = email.getText().toString();
			// Only the phone number is trimmed; name, passwords and email are taken as typed, so a
			// leading or trailing space makes the name or password fail its character check.
			String telText = tel.getText().toString().trim();
			String pwdText = pwd.getText().toString();
			String rpwdText = rpwd.getText().toString();
			String nameText = nickName.getText().toString();
			if (nameText.equals("")) {
				showMsg("用户名不能为空");
				break;
			}

			// The whole name must match the pattern, not just part of it; for example "Tom_1" is
			// rejected because of the underscore.
			if (!check("[\u4e00-\u9fa5aa-zA-Z0-9]+", nameText)) {
				showMsg("用户名只能为汉字，英文或数字");
				break;
			}

			if (telText.equals("")) {
				showMsg("电话号码不能为空");
				break;
			}

			// Only a minimum length is enforced: 10 characters are rejected, 11 or more pass, and
			// the characters themselves are not checked here.
			if (telText.length() < 11) {
				showMsg(R.string.register_telephone_length);
				break;
			}

			if (pwdText.equals("")) {
				showMsg("密码不能为空");
				break;
			}

			// Letters and digits only, at least 6 characters: "abc-123" fails this pattern check,
			// and "abc12" passes it but fails the length check below.
			if (!check("[a-zA-Z0-9]+", pwdText)) {
				showMsg("密码只能是数字或字母");
				break;
			}

			if (pwdText.length() < 6) {
				showMsg("密码不能小于6位");
				break;
			}

			// The confirmation must equal the password exactly, case included.
			if (!pwdText.equals(rpwdText)) {
				showMsg(R.string.v_pwd);
				break;
			}

			if (!useAgreementCheckBox.isChecked()) {
				showMsg(R.string.register_select_use_agreement);
				break;
			}

			doRegister(nameText, gender, telText, pwdText, emailText);
			break;
		}

	}

	/**
	 * Compiles the pattern on each call; matches() requires the entire string to fit, so an empty
	 * string fails any pattern ending in "+".
	 */
	private boolean check(String reg, String Field) {
		Pattern pattern = Pattern.compile(reg);
		Matcher m = pattern.matcher(Field);
		return m.matches();
	}

	private void doRegister(String name, int gender, String tel, String pwd,
			String email) {
		DialogUtil.showDialog(this, "Loading ...");
		RegisterTask registerTask = new RegisterTask(name, gender, tel, pwd,
				email);
		registerTask.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				PassengerParser p = new PassengerParser();
				PassengerInfo info = null;
				try {
					info = p.doParse(resp.getBody());
				} catch (JSONException e) {
					e.printStackTrace();
					showMsg(e.getMessage());
				}
				// On a success code, the mobile and password sent to Activate come from the parsed
				// response, not from the form fields.
				if (p.getResponseCode() == BaseParser.SUCCESS) {
					mApplication.setPassengerInfo(info);
					Intent intent = new Intent(Register.this, Activate.class);
					intent.putExtra("account", info.mobile);
					intent.putExtra("password", info.password);
					startActivity(intent);
					// Leaves this screen after Activate has been started.
					onBackPressed();
				} else if (p.getResponseCode() == 4003) {
					showMsg(R.string.error_code_4003);
				} else {
					// Any other code shows the message text returned by the server.
					showMsg(p.getResponseMsg());
				}

			}

			@Override
			public void onFaild(Exception e) {
				showMsg(R.string.register_faild);
			}

			@Override
			public boolean close() {
				// Closes the progress dialog whatever the outcome of the request.
				DialogUtil.close();

				return true;
			}
		});

	}

}
