/*
 * Splash screen that checks the installed version with the server before moving on. Each resume
 * releases the application's tracked activities, waits 1400 ms on a background thread, then runs
 * the check on the UI thread. SUCCESS goes straight to Login, and codes 5001 and 5002 show dialogs
 * that can open the returned URL. Any other code shows the server message and goes to Login. A
 * transport failure shows a message and finishes without opening Login.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Window;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.VersionParser;
import com.jaltenex.jiezu.passenger.model.VersionModel;
import com.jaltenex.jiezu.passenger.task.CheckVersionTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class FlashScreen extends AbstractActivity {
	private PropertyConfig mPropertyConfig;

	private Context context;

	private static final int OPTIONAL_UPDATE = 10000;
	private static final int FORCED_UPDATE = 10001;


	@Override
	public void initViews() {
		setContentView(R.layout.flash_screen);
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.releaseActivity();
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1400);
					// checkVersion shows dialogs and starts activities, so it has to run on the UI
					// thread; the sleep only keeps the splash layout visible for that time.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								checkVersion();
							} catch (PackageManager.NameNotFoundException e) {
								// If the app's own package info cannot be read, the version check
								// is skipped and the app goes to Login.
								goLogin();
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					// An interrupted sleep or any other exception in this thread also falls back
					// to Login.
					goLogin();
					e.printStackTrace();
				}

			}
		}.start();
	}

	private void checkVersion() throws PackageManager.NameNotFoundException {
		String versionName = this.getPackageManager().
				getPackageInfo(this.getPackageName(), 0).versionName;
		CheckVersionTask task = new CheckVersionTask(versionName);
		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				VersionParser mParser = new VersionParser();
				try {
					final VersionModel model = mParser.doParse(response.getBody());
					if (mParser.getResponseCode() == BaseParser.SUCCESS) {
						goLogin();
					} else if (mParser.getResponseCode() == 5001) {
						// For code 5001 the single listener opens model.url and finishes this
						// screen.
						DialogUtil.showDialog(context, FlashScreen.this.getString(R.string.optional_alert_title), model.desc, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								gotoDownload(model.url);
								finish();
							}
						});
					} else if (mParser.getResponseCode() == 5002) {
						// For code 5002 there are two buttons: OK opens model.url and finishes,
						// and Cancel dismisses the dialog and continues to Login. A touch outside
						// the dialog does not close it. It is shown only while the activity is not
						// finishing, since showing a dialog on a finishing activity can fail.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.optional_alert_title);
						if (model != null && model.desc != null && !"".equals(model.desc)) {
							builder.setMessage(model.desc);
						}
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								gotoDownload(model.url);
								finish();
							}
						});
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								goLogin();
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						if (!FlashScreen.this.isFinishing()) {
							alertDialog.show();
						}
					} else {
						showMsg(mParser.getResponseMsg());
						goLogin();
					}
				} catch (JSONException e) {
					goLogin();
					e.printStackTrace();
				}
			}

			@Override
			public void onFaild(Exception e) {
				if (e instanceof ConnectTimeoutException) {
					showMsg(R.string.network_does_not_work);
				} else {
					showMsg(R.string.start_app_failed);
				}
				// Both failure kinds end the splash screen without reaching Login.
				finish();
			}

			@Override
			public boolean close() {
				return true;
			}
		});
	}


	@Override
	protected void goLogin() {
		startActivity(new Intent(FlashScreen.this, Login.class));
		FlashScreen.this.finish();
	}

	/**
	 * Uses an ACTION_VIEW intent so the system chooses an app to open the URL.
	 */
	private void gotoDownload(String url) {
		// 定义Intent对象
		Intent intent = new Intent();
		// 设置Intent动作
		intent.setAction(Intent.ACTION_VIEW);
		// 设置通过Intent对象的setData方法来设置网址的URI
		intent.setData(Uri.parse(url));
		// 启动Intent打开指定页面
		startActivity(intent);
	}
}
