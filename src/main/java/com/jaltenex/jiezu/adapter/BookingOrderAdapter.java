/*
 * Shows the passenger's booking orders as rows with route, time, distance in kilometres and tip in
 * yuan. An order with status "0" has no driver yet and shows a countdown; any other status shows
 * the driver's name, plate and a call button. The cancel button sends CancelBookingOrderTask with
 * a progress dialog. On a connect timeout the task is sent once more to the secondary server. When
 * the server reports success, the order is removed from the list and the list is redrawn. The
 * isTimeout flag decides which callback dismisses the dialog and closes the task.
 */
package com.jaltenex.jiezu.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.passenger.model.BookingOrderModel;
import com.jaltenex.jiezu.passenger.task.CancelBookingOrderTask;
import com.jaltenex.jiezu.passenger.ui.MApp;
import com.jaltenex.jiezu.passenger.ui.R;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class BookingOrderAdapter extends AbsAdapter<BookingOrderModel> {
	private Activity mActivity;
	private Context mContext;

	public BookingOrderAdapter(Activity context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.mActivity = context;
	}

	@Override
	public ViewHolder<BookingOrderModel> getHolder() {
		return new Holder();
	}

	private class Holder implements AbsAdapter.ViewHolder<BookingOrderModel> {
		TextView startPosition;
		TextView endPosition;
		TextView bookingTime;
		TextView distance;
		TextView tip;

		private TextView driverName;
		private TextView waitingForAcceptedText;
		private TextView plateNo;
		private TextView countDownLabel;
		private Button cancelBooking;
		private Button callBtn;
		/**
		 * Parsing and formatting with the same pattern writes bookingTime back in zero-padded
		 * form. On a parse failure setText is skipped and the view keeps its previous text.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		@Override
		public void initViews(View v, int position) {
			driverName = (TextView) v.findViewById(R.id.my_order_driver_name_text);
			waitingForAcceptedText = (TextView) v.findViewById(R.id.my_order_waiting_for_accepted);
			plateNo = (TextView) v.findViewById(R.id.my_order_plate_no_text);
			countDownLabel = (TextView) v.findViewById(R.id.my_order_count_down);
			startPosition = (TextView) v.findViewById(R.id.start_position);
			endPosition = (TextView) v.findViewById(R.id.destination);
			distance = (TextView) v.findViewById(R.id.total_distance);
			bookingTime = (TextView) v.findViewById(R.id.starting_time_text);
			tip = (TextView) v.findViewById(R.id.tip_value);
			cancelBooking = (Button) v.findViewById(R.id.cancelBookingOrder);
			callBtn = (Button) v.findViewById(R.id.callBtn);
		}

		@Override
		public void updateDatas(final BookingOrderModel bookingOrderModel, int position) {
			startPosition.setText(bookingOrderModel.startPosition);
			endPosition.setText(bookingOrderModel.endPosition);
			try {
				bookingTime.setText(dateFormat.format(dateFormat.parse(bookingOrderModel.bookingTime)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			distance.setText(bookingOrderModel.distance + "公里");
			tip.setText(bookingOrderModel.tip + "元");
			// Only status "0" counts as waiting for a driver: the wait text and countdown are
			// shown and the driver fields are hidden.
			if ("0".equals(bookingOrderModel.status)) {
				driverName.setVisibility(View.GONE);
				waitingForAcceptedText.setVisibility(View.VISIBLE);
				countDownLabel.setVisibility(View.VISIBLE);
				plateNo.setVisibility(View.GONE);
				callBtn.setVisibility(View.GONE);
				try {
					Date bookingDate = dateFormat.parse(bookingOrderModel.bookingTime);
					// Indexes 2, 1 and 0 are read as days, hours and minutes, and parts equal to
					// zero are left out. For example {30, 2, 1} gives "1天2小时30分钟", and all zeros
					// leaves only the label text.
					long[] result = Utils.dateDiff(System.currentTimeMillis(), bookingDate.getTime());
					StringBuffer diff = new StringBuffer();

					if (result[2] != 0) {
						diff.append(result[2]).append("天");
					}
					if (result[1] != 0) {
						diff.append(result[1]).append("小时");
					}
					if (result[0] != 0) {
						diff.append(result[0]).append("分钟");
					}
					countDownLabel.setText(context.getString(R.string.my_order_count_down_string) + diff.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				driverName.setText(context.getString(R.string.my_order_item_driver_name) + bookingOrderModel.driverName);
				driverName.setVisibility(View.VISIBLE);
				waitingForAcceptedText.setVisibility(View.GONE);
				countDownLabel.setVisibility(View.GONE);
				plateNo.setVisibility(View.VISIBLE);
				plateNo.setText(bookingOrderModel.plateNo);
				callBtn.setVisibility(View.VISIBLE);
			}
			// Both listeners are bound again on every update so that they capture this row's
			// model.
			cancelBooking.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelBookingOrder(bookingOrderModel);
				}
			});

			callBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dials only when there is a non-empty contact; otherwise a toast reports a
					// bad phone number.
					if (bookingOrderModel.driverContact != null && !"".equals(bookingOrderModel.driverContact)) {
						Utils.makeCall(context, bookingOrderModel.driverContact);
					} else {
						Toast.makeText(context, "电话号码有错误", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void doOthers(BookingOrderModel bookingOrderModel, int position) {

		}

		private void cancelBookingOrder(BookingOrderModel bookingOrderModel) {
			DialogUtil.showDialog(mActivity, "取消订单");
			MApp mApplication = (MApp) mActivity.getApplication();
			// Token and passenger id come from the application object, and the booking id comes
			// from the row's model.
			final CancelBookingOrderTask task = new CancelBookingOrderTask(mActivity, mApplication.getToken(), bookingOrderModel.bookingId, mApplication.getPassengerInfo().id);
			task.setServer(mApplication.getServer().toString());
			task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
				// Set only on a ConnectTimeoutException, before the task's close() is called,
				// because onFaild runs first in onPostExecute.
				boolean isTimeout;

				@Override
				public void onSuccess(final JalteNexHttpResponse response) {
					onSuccessHandler(response);
				}

				private void onSuccessHandler(JalteNexHttpResponse response) {
					DefaultParser p = new DefaultParser();
					try {
						p.doParse(response.getBody());
						// On success the model is removed from the shared list and the view is
						// redrawn. Code 10000 is ignored without a message. Any other code shows
						// the server's message.
						if (p.getResponseCode() == BaseParser.SUCCESS) {
							Toast.makeText(mActivity, "取消成功", Toast.LENGTH_SHORT).show();
							getDataList().remove(bookingOrderModel);
							notifyDataSetChanged();
						} else if (p.getResponseCode() == 10000) {

						} else {
							Toast.makeText(mActivity, p.getResponseMsg(), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFaild(Exception e) {
					if (e instanceof ConnectTimeoutException) {
						isTimeout = true;
						// The same task is pointed at the secondary server and run again. A
						// failure on that second attempt only shows a toast and is not retried.
						task.setServer(mApplication.getServer().getSecondaryServerURL());
						task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

							@Override
							public void onSuccess(final JalteNexHttpResponse response) {
								onSuccessHandler(response);
							}

							@Override
							public void onFaild(Exception e) {
								Toast.makeText(mActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
							}

							@Override
							public boolean close() {
								// For the retry this callback owns the dialog, dismisses it and
								// returns true to shut the task's ApiCall.
								if (isTimeout) {
									DialogUtil.close();
								}
								return true;
							}
						});
					} else {
						Toast.makeText(mActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public boolean close() {
					// After a timeout, returning false keeps the ApiCall open for the retry and
					// leaves the dialog up; in every other case the dialog is dismissed and the
					// task closed.
					if (!isTimeout) {
						DialogUtil.close();
					}
					return !isTimeout;
				}
			});

		}
	}
}
