/*
 * Shows the passenger's booking orders in a list and reloads them on every resume and whenever the
 * top bar's right button is pressed. loadData needs a token from the application; without one it
 * shows a dialog that leaves this screen and opens Login. With a token it shows a progress dialog,
 * queries the primary server with the token and passenger id, and fills the adapter from the
 * parsed BookingOrderModelList. A connection timeout triggers one retry against the secondary
 * server URL, and a shared isTimeout flag decides which callback closes the progress dialog.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.adapter.BookingOrderAdapter;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.BookingOrderParser;
import com.jaltenex.jiezu.passenger.model.BookingOrderModelList;
import com.jaltenex.jiezu.passenger.task.QueryMyOrderTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class MyBookingOrderActivity extends AbstractActivity {
	private ListView listView;
	private BookingOrderAdapter adapter;

	@Override
	public void initViews() {
		setContentView(R.layout.my_booking_order);
		initTopbar();
		
		listView = (ListView) findViewById(R.id.orderListView);
		
		// The adapter owns the data list; loadData replaces that list's contents in place rather
		// than creating a new adapter.
		adapter = new BookingOrderAdapter(this, R.layout.my_booking_order_item);
		listView.setAdapter(adapter);
	}
	
	private void initTopbar(){
		TopBar topBar = (TopBar) findViewById(R.id.topBar);
		topBar.setLeftBtnVisiable(true);
		topBar.setLeftButtonText(R.string.back);
		topBar.setTitleTextSize(18);
		topBar.setTitleText(R.string.my_order_list);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		// The right button reloads the list without leaving the screen.
		topBar.setRightButtonText("刷新");
		topBar.setRightButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				loadData();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}
	
	private void loadData(){
		if (mApplication.getToken() == null) {
			DialogUtil.showDialog(this, "用户验证失败,请重新登陆!",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							// Closes the dialog, leaves this screen, then opens Login.
							onBackPressed();
							startActivity(new Intent(MyBookingOrderActivity.this,
									Login.class));
						}
					});
		} else {
			DialogUtil.showDialog(this, "获取订单列表");
			final QueryMyOrderTask task = new QueryMyOrderTask(this,
					mApplication.getToken(), passengerInfo.id);
			// The first attempt uses the server object's toString() form; the retry below uses
			// getSecondaryServerURL instead.
			task.setServer(mApplication.getServer().toString());
			task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
				@Override
				public void onSuccess(JalteNexHttpResponse response) {
					onSuccessHandler(response);
				}

				private void onSuccessHandler(
						JalteNexHttpResponse response) {
					BookingOrderParser parser = new BookingOrderParser();
					BookingOrderModelList orderResp;
					try {
						orderResp = parser.doParse(response.getBody());
						// The rows are replaced only on a success code with a non-null list; any
						// other parsed response leaves the current rows and shows no message.
						if (parser.getResponseCode() == BaseParser.SUCCESS
								&& orderResp != null
								&& orderResp.bookingOrderModels != null) {
							adapter.getDataList().clear();
							adapter.getDataList().addAll(orderResp.bookingOrderModels);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						LogUtil.error(e.getMessage());
						Toast.makeText(MyBookingOrderActivity.this,
								R.string.request_error, Toast.LENGTH_SHORT)
								.show();
					}
				}

				@Override
				public void onFaild(Exception e) {
					// Only a connection timeout retries, and only once: the retry's own failure
					// just shows a toast.
					if (e instanceof ConnectTimeoutException) {
						// retry once against the secondary server
						isTimeout = true;
						task.setServer(mApplication.getServer()
								.getSecondaryServerURL());
						task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
							@Override
							public void onSuccess(
									JalteNexHttpResponse response) {
								onSuccessHandler(response);
							}

							@Override
							public void onFaild(Exception e) {
								Toast.makeText(MyBookingOrderActivity.this,
										R.string.request_error,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public boolean close() {
								if (isTimeout)
									DialogUtil.close();
								return true;
							}
						});
					} else {

						Toast.makeText(MyBookingOrderActivity.this,
								R.string.request_error, Toast.LENGTH_SHORT)
								.show();
					}
				}

				// Read by both close methods: while it is false this callback closes the dialog;
				// once set, this close leaves the dialog open and the retry's close dismisses it.
				private boolean isTimeout = false;

				@Override
				public boolean close() {
					if (!isTimeout)
						DialogUtil.close();
					// Returns the negation of isTimeout, so the result is false exactly when a
					// retry has been started.
					return !isTimeout;
				}
			});
		}
	}
}
