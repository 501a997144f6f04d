/*
 * Fills each call-centre row with a company name and phone number. AbsAdapter gets a MyViewHolder
 * per row, which finds the two text views in initViews and then copies the model's fields into
 * them in updateDatas.
 */
package com.jaltenex.jiezu.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.model.CallCenterInfo;
import com.jaltenex.jiezu.passenger.ui.R;

public class CallCenterAdapter extends AbsAdapter<CallCenterInfo> {


	public CallCenterAdapter(Activity context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public ViewHolder<CallCenterInfo> getHolder() {
		return new MyViewHolder();
	}

	private class MyViewHolder implements ViewHolder<CallCenterInfo> {
		private TextView companyName;
		private TextView phoneNumber;

		@Override
		public void initViews(View v, int position) {
			companyName = (TextView) v.findViewById(R.id.companyName);
			phoneNumber = (TextView) v.findViewById(R.id.phoneNumber);
		}

		@Override
		public void updateDatas(CallCenterInfo callCenterInfo, int position) {
			// Assumes initViews has already run for this holder, since the views are only found
			// there.
			companyName.setText(callCenterInfo.companyName);
			phoneNumber.setText(callCenterInfo.number);
		}

		@Override
		public void doOthers(CallCenterInfo callCenterInfo, int position) {

		}
	}

}
