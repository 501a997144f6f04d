/*
 * Shows past orders as rows with driver, plate in parentheses, time, contact and current position.
 * Orders of type "0" show orderTime and all others show bookTime, and only type "1" shows the
 * booking icon. Tapping a row opens HistoryOrderDetailActivity with the whole order under the
 * extra "HistoryOrder".
 */
package com.jaltenex.jiezu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.ui.HistoryOrderDetailActivity;
import com.jaltenex.jiezu.passenger.ui.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class HistoryOrdersAdapter extends AbsAdapter<BookingForPassengerVo> {

	/**
	 * One formatter is shared by every holder of this adapter. It parses and then reformats with
	 * the same pattern, so a time is shown in that pattern, or as empty text when it is null or
	 * can't be parsed.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:ss:mm");

	public HistoryOrdersAdapter(Activity context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public ViewHolder<BookingForPassengerVo> getHolder() {
		return new BookingForPassengerVoViewHolder();
	}


	public class BookingForPassengerVoViewHolder implements AbsAdapter.ViewHolder<BookingForPassengerVo> {

		private TextView driver;
		private TextView plateno;
		private TextView orderTime;
		private TextView contact;
		private TextView currentPosition;
		private RelativeLayout itemLayout;
		private ImageView bookingOrderImage;

		@Override
		public void initViews(View v, int position) {
			driver = (TextView) v.findViewById(R.id.history_driver_name);
			plateno = (TextView) v.findViewById(R.id.history_driver_plate_no);
			orderTime = (TextView) v.findViewById(R.id.history_driver_order_time);
			contact = (TextView) v.findViewById(R.id.history_driver_contact);
			currentPosition = (TextView) v.findViewById(R.id.history_current_position);
			itemLayout = (RelativeLayout) v.findViewById(R.id.item_layout);
			bookingOrderImage = (ImageView) v.findViewById(R.id.booking_order_tip_img);
		}

		@Override
		public void updateDatas(final BookingForPassengerVo v, int position) {
			driver.setText(v.driver);
			plateno.setText("(" + v.plateno + ")");
			// Type "0" takes its time from orderTime; every other type, including null, uses
			// bookTime.
			if ("0".equals(v.type)) {
				if (v.orderTime != null) {
					try {
						orderTime.setText(df.format(df.parse(v.orderTime)));
					} catch (ParseException e) {
						e.printStackTrace();
						orderTime.setText("");
					}
				} else {
					orderTime.setText("");
				}
			} else {
				if (v.bookTime != null) {
					try {
						orderTime.setText(df.format(df.parse(v.bookTime)));
					} catch (ParseException e) {
						e.printStackTrace();
						orderTime.setText("");
					}
				} else {
					orderTime.setText("");
				}
			}
			// The icon shows only for type "1" and is hidden otherwise, so a reused row never
			// keeps it by mistake.
			if (v.type != null && "1".equals(v.type)) {
				bookingOrderImage.setVisibility(View.VISIBLE);
			} else {
				bookingOrderImage.setVisibility(View.GONE);
			}

			contact.setText(v.contact);
			currentPosition.setText(v.currentPosition);
			// The listener captures this row's model; putExtra accepts it because
			// BookingForPassengerVo is Serializable or Parcelable.
			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, HistoryOrderDetailActivity.class);
					intent.putExtra("HistoryOrder", v);
					context.startActivity(intent);
				}
			});
		}

		@Override
		public void doOthers(BookingForPassengerVo bookingForPassengerVo, int position) {

		}
	}
}
