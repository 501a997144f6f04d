/*
 * Passenger profile screen: on every resume it queries the server for the logged-in passenger,
 * using the id and token held by the application object. It then fills in the name, phone, gender
 * and the two rate fields. If the first request fails with a connect timeout, the same task is
 * re-sent to the secondary server URL, and a flag in the outer callback decides which close()
 * dismisses the progress dialog. The logout button asks for confirmation and refuses to log out
 * unless the passenger status is FREE.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.PassengerParser;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.task.QueryPassengerTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * 显示乘客中心的界面。
 *
 */
public class ConsumerInfo extends AbstractActivity {
	private TextView name;
	private TextView phone;
	private TextView gender;
	private TextView successRate;
	private TextView failureRate;
	private TopBar topBar;
	private MApp mApplication;

	@Override
	public void initViews() {
		setContentView(R.layout.consumer_info);
		mApplication = (MApp) getApplication();
		name = (TextView) findViewById(R.id.label_name);
		phone = (TextView) findViewById(R.id.label_tel);
		gender = (TextView) findViewById(R.id.label_gender);
		successRate = (TextView) findViewById(R.id.successRate);
		failureRate = (TextView) findViewById(R.id.failureRate);
		topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftButtonTextColor(Color.WHITE);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		topBar.setRightButtonText(R.string.edit_passenger_info);
		topBar.setRightButtonTextColor(Color.WHITE);
		topBar.setRightButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				Intent intent = new Intent(ConsumerInfo.this, ResetPassengerInfo.class);
				startActivity(intent);
			}
		});
		topBar.setTitleText(R.string.consumer_info_title);
		topBar.setTitleTextColor(Color.WHITE);
		topBar.setTitleTextSize(18);
		Button logoutBtn = (Button) findViewById(R.id.logout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showDialog(ConsumerInfo.this, R.string.exit_dialog_title, R.string.exit_dialog_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtil.debug("PostTimerTask.status" + mApplication.getPassengerStatus());
						// After the user confirms, any status other than FREE only shows a warning
						// dialog and keeps the session. In the FREE case the application's
						// releaseActivity() is called, and Login is started with "Logout" set to
						// true.
						if (mApplication.getPassengerStatus() != Constants.PASSENGER_STATUS.FREE) {
							DialogUtil.showDialog(ConsumerInfo.this, "", getString(R.string.logout_warning), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
						} else {
							mApplication.releaseActivity();
							Intent intent = new Intent(ConsumerInfo.this, Login.class);
							intent.putExtra("Logout", true);
							ConsumerInfo.this.startActivity(intent);
						}
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in initViews means that coming back from the edit screen
		// refreshes the shown values.
		loadData();
	}

	/**
	 * This method is used to load passenger information from server.
	 */
	private void loadData() {
		// Without a server, a token or a passenger record, no request is built; only request_error
		// is shown and no dialog is opened.
		if (mServer == null || mApplication.getToken() == null || mApplication.getPassengerInfo() == null) {
			showMsg(R.string.request_error);
		} else {
			DialogUtil.showDialog(ConsumerInfo.this, getString(R.string.connect_server));
			int passengerId = mApplication.getPassengerInfo().id;
			final QueryPassengerTask task = new QueryPassengerTask(this, passengerId, mApplication.getToken());
			task.setServer(mServer.toString());
			task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
				// Set only when the first attempt hits a connect timeout, and read by both this
				// callback's close() and the retry's close().
				boolean isTimeout = false;

				@Override
				public void onSuccess(JalteNexHttpResponse response) {
					onSuccessHandler(response);
				}

				@Override
				public void onFaild(Exception e) {
					if (e instanceof ConnectTimeoutException) {
						isTimeout = true;
						// The same task object is reused with its server switched to the secondary
						// URL, so a primary timeout gets exactly one retry. Any failure of the
						// retry only shows a toast.
						task.setServer(mServer.getSecondaryServerURL());
						task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

							@Override
							public void onSuccess(JalteNexHttpResponse response) {
								onSuccessHandler(response);
							}

							@Override
							public void onFaild(Exception e) {
								Toast.makeText(ConsumerInfo.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
						Toast.makeText(ConsumerInfo.this, R.string.request_error, Toast.LENGTH_SHORT).show();
					}
				}

				private void onSuccessHandler(JalteNexHttpResponse response) {
					LogUtil.debug(response.getBody());
					PassengerParser parser = new PassengerParser();
					try {
						PassengerInfo result = parser.doParse(response.getBody());
						if (parser.getResponseCode() == BaseParser.SUCCESS) {
							name.setText(result.name);
							phone.setText(result.mobile);
							// Gender "1" shows the male string; any other value shows the female
							// string.
							if (result.gender.equals("1")) {
								gender.setText(R.string.register_male);
							} else {
								gender.setText(R.string.register_female);
							}
							successRate.setText(result.successRate);
							failureRate.setText(result.failureRate);

						} else if (parser.getResponseCode() == 10000) {
							Toast.makeText(ConsumerInfo.this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
							onBackPressed();
							startActivity(new Intent(ConsumerInfo.this, Login.class));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(ConsumerInfo.this, R.string.request_error, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public boolean close() {
					// After a timeout this callback neither dismisses the dialog nor returns true.
					// The dialog is left to the retry's close(), which dismisses it because
					// isTimeout is set.
					if (!isTimeout)
						DialogUtil.close();
					return !isTimeout;
				}
			});
		}
	}
}
