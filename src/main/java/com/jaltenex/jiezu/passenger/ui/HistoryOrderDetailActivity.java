/*
 * Shows one past booking passed in through the Intent and lets the passenger call the driver, rate
 * the driver or report the vehicle. initViews inflates the layout, sets up the top bar and then
 * calls loadData. loadData stores the BookingForPassengerVo in the field vo, which every later
 * handler reads. The top bar's right button leads through showConfirmMessageIf to the rating
 * dialog, whose buttons call evaluateDriver or send a ReportBlackVehicleTask. Both requests go to
 * mServer first and, only on a ConnectTimeoutException, retry once on the secondary server, with
 * both attempts sharing one response handler.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient.OnAsynExecute;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.task.EvaluateDriverTask;
import com.jaltenex.jiezu.passenger.task.ReportBlackVehicleTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;
import com.jaltenex.jiezu.passenger.views.TopBar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class HistoryOrderDetailActivity extends AbstractActivity {

	private TextView driverName;
	private TextView plateNo;
	private TextView orderTime;
	private TextView startPosition;
	private TextView destination;
	private TextView tips;
	private TextView sharingIf;
	private Button callButton;
	/**
	 * Set by loadData from the Intent; evaluateDriver writes rate back into it so a later tap on
	 * the rate button knows a rating exists.
	 */
	private BookingForPassengerVo vo;
	/**
	 * Used both to parse the stored time string and to format it back, so the displayed text
	 * always follows this one pattern.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:ss:mm");

	@Override
	public void initViews() {
		setContentView(R.layout.history_details);
		initNavigationBar();
		driverName = (TextView) findViewById(R.id.driverName);
		plateNo = (TextView) findViewById(R.id.plateNo);
		orderTime = (TextView) findViewById(R.id.orderTime);
		startPosition = (TextView) findViewById(R.id.startPosition);
		destination = (TextView) findViewById(R.id.destination);
		tips = (TextView) findViewById(R.id.tips);
		sharingIf = (TextView) findViewById(R.id.sharingIf);
		callButton = (Button) findViewById(R.id.callDriver);
		// Runs last because it fills the views found above and attaches the call button listener.
		loadData();
	}

	private void loadData() {
		// Precondition: the starting Intent must carry a BookingForPassengerVo under the key
		// HistoryOrder, since the lines below read its fields with no null check.
		vo = (BookingForPassengerVo) getIntent().getSerializableExtra(
				"HistoryOrder");

		driverName.setText(vo.driver);
		plateNo.setText(vo.plateno);
		if ("0".equals(vo.type)) { // 现在用车
			// 显示orderTime
			if (vo.orderTime != null) {
				try {
					// A null time, or one that fails to parse, leaves the field blank rather than
					// showing the raw string.
					Date date = df.parse(vo.orderTime);
					orderTime.setText(df.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
					orderTime.setText("");
				}
			} else {
				orderTime.setText("");
			}
		} else { // 预约用车
			// 显示booktime
			if (vo.bookTime != null) {
				try {
					Date date = df.parse(vo.bookTime);
					orderTime.setText(df.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
					orderTime.setText("");
				}
			} else {
				orderTime.setText("");
			}
		}
		startPosition.setText(vo.currentPosition);
		destination.setText(vo.destination);
		// A null or empty tip is displayed as 0.
		if (vo.tip != null && !"".equals(vo.tip)) {
			tips.setText(vo.tip);
		} else {
			tips.setText("0");
		}
		// Only the exact string 0 means no sharing; null or any other value shows the
		// willing-to-share text.
		if ("0".equals(vo.sharing)) {
			sharingIf.setText("不愿意拼车");
		} else {
			sharingIf.setText("愿意拼车");
		}

		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				makeCall(vo);
			}
		});
	}

	private void initNavigationBar() {
		TopBar topbar = (TopBar) findViewById(R.id.top_bar);
		topbar.setLeftButtonText(R.string.back);
		topbar.setLeftButtonTextColor(Color.WHITE);
		topbar.setRightBtnVisiable(true);
		topbar.setTitleTextColor(Color.WHITE);
		topbar.setTitleTextSize(18);
		topbar.setTitleText(R.string.history_order_details_title);
		topbar.setRightButtonText("评价");
		topbar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		topbar.setRightButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				showConfirmMessageIf();
			}
		});
	}

	private void showConfirmMessageIf() {
		// A non-null rate, whether it came with the order or was set by a successful
		// evaluateDriver on this screen, makes the user confirm before rating again; the negative
		// button only dismisses.
		if (vo.rate != null) {
			// 已经评价过了
			DialogUtil.showDialog(this, "您已经评价过该司机，是否修改评价？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showGradeForDriverDialog("请对司机服务进行评价!");
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			showGradeForDriverDialog("请对司机服务进行评价!");
		}
	}

	/**
	 * 评价页面
	 */
	private void showGradeForDriverDialog(String message) {
		// Captured once, so the button handlers below rate the driver this dialog was opened for.
		final int driverId = vo.driverId;
		Builder builder = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = builder.create();
		// Touching outside does not close it; only the good, bad, cancel and report buttons do.
		alertDialog.setCanceledOnTouchOutside(false);
		View v = getLayoutInflater().inflate(
				R.layout.rate_dialog_view_history_order, null);
		TextView msg = (TextView) v.findViewById(R.id.message);
		msg.setText(message);

		v.findViewById(R.id.good).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				evaluateDriver(driverId, Constants.EVALUATE.GOOD);
				// The dialog closes at once; the request's outcome arrives later as a toast.
				alertDialog.cancel();
			}
		});
		v.findViewById(R.id.bad).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				evaluateDriver(driverId, Constants.EVALUATE.BAD);
				alertDialog.cancel();
			}
		});
		v.findViewById(R.id.cancel_rate).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
		v.findViewById(R.id.reportBlackVehicle).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The rating dialog is cancelled and a progress dialog shown before the
						// request starts; close() below ends that progress dialog.
						alertDialog.cancel();
						DialogUtil.showDialog(HistoryOrderDetailActivity.this,
								"正在请求服务器...");
						final ReportBlackVehicleTask task = new ReportBlackVehicleTask(
								HistoryOrderDetailActivity.this,
								mApplication.getPassengerInfo().id,
								vo.vehicleXmppId, mApplication.getToken());
						task.setServer(mServer.toString());
						task.asyncExecute(new OnAsynExecute() {
							// Shared by this callback and the retry callback created in onFaild;
							// it tells each close() which one should end the progress dialog.
							private boolean isTimeout = false;

							@Override
							public void onSuccess(
									JalteNexHttpResponse jalteNexHttpResponse) {
								onSuccessHandler(jalteNexHttpResponse);
							}

							private void onSuccessHandler(
									JalteNexHttpResponse response) {
								DefaultParser parser = new DefaultParser();
								try {
									parser.doParse(response.getBody());
									// 10000 sends the user to login, SUCCESS confirms the report,
									// and any other code shows nothing.
									if (parser.getResponseCode() == 10000) {
										goLogin();
									} else if (parser.getResponseCode() == BaseParser.SUCCESS) {
										showMsg("举报成功");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(
											HistoryOrderDetailActivity.this,
											R.string.request_error,
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFaild(Exception e) {
								// A connect timeout triggers one retry against the secondary
								// server, reusing the same task and this onSuccessHandler.
								if (e instanceof ConnectTimeoutException) {
									isTimeout = true;
									task.setServer(mServer
											.getSecondaryServerURL());
									task.asyncExecute(new OnAsynExecute() {
										@Override
										public void onSuccess(
												JalteNexHttpResponse jalteNexHttpResponse) {
											onSuccessHandler(jalteNexHttpResponse);
										}

										@Override
										public void onFaild(Exception e) {
											Toast.makeText(
													HistoryOrderDetailActivity.this,
													R.string.request_error,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public boolean close() {
											// isTimeout is set before this callback is created and
											// never reset, so this close always ends the progress
											// dialog that the first close left open.
											if (isTimeout) {
												DialogUtil.close();
											}
											return true;
										}
									});
								}
							}

							@Override
							public boolean close() {
								// After a timeout this leaves the progress dialog up for the retry
								// and returns false; otherwise it closes the dialog and returns
								// true.
								if (!isTimeout) {
									DialogUtil.close();
								}
								return !isTimeout;
							}
						});
					}
				});
		alertDialog.setView(v);
		// Skipped while the activity is finishing, so no dialog is attached to a closing window.
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	/**
	 * Sends rate for driverId against vo.bookingId; unlike the report flow it shows no progress
	 * dialog, so close() here only reflects isTimeout.
	 */
	private void evaluateDriver(final int driverId, final int rate) {
		final EvaluateDriverTask task = new EvaluateDriverTask(this,
				mApplication.getToken(), driverId, rate, vo.bookingId);
		task.setServer(mServer.toString());
		task.asyncExecute(new OnAsynExecute() {
			private boolean isTimeout;

			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				onSuccessHandler(response);
			}

			@Override
			public void onFaild(Exception e) {
				if (e instanceof ConnectTimeoutException) {
					isTimeout = true;
					// On a connect timeout the same task is resent once to the secondary server;
					// the retry uses the onSuccessHandler defined below.
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new OnAsynExecute() {

						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}

						@Override
						public void onFaild(Exception e) {
							LogUtil.error(e.getMessage(), e);
							Toast.makeText(HistoryOrderDetailActivity.this,
									R.string.request_error, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public boolean close() {
							return true;
						}
					});
				}
			}

			@Override
			public boolean close() {
				return !isTimeout;
			}

			private void onSuccessHandler(JalteNexHttpResponse response) {
				LogUtil.error(response.getBody());
				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(response.getBody());
					if (parser.getResponseCode() == 10000) {
						goLogin();
					} else if (parser.getResponseCode() == BaseParser.SUCCESS) {
						Toast.makeText(HistoryOrderDetailActivity.this,
								R.string.rate_success, Toast.LENGTH_SHORT)
								.show();
						// Recording the rate here is what makes showConfirmMessageIf ask about
						// changing the rating next time.
						vo.rate = String.valueOf(rate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HistoryOrderDetailActivity.this,
							R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void makeCall(BookingForPassengerVo bookingForPassengerVo) {
		// With no contact number the button does nothing.
		if (bookingForPassengerVo != null
				&& bookingForPassengerVo.contact != null
				&& !"".equals(bookingForPassengerVo.contact)) {
			Utils.makeCall(this, bookingForPassengerVo.contact);
		}
	}
}
