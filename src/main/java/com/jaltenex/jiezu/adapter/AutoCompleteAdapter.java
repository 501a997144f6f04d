/*
 * Lists destination history entries for an autocomplete field, with each row's title set from the
 * model's toString(). AbsAdapter gets a Holder per row, which finds the title view in initViews
 * and fills it in updateDatas.
 */
package com.jaltenex.jiezu.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.model.DestinationHistoryModel;
import com.jaltenex.jiezu.passenger.ui.R;

public class AutoCompleteAdapter extends AbsAdapter<DestinationHistoryModel> implements Filterable {
	public AutoCompleteAdapter(Activity context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public ViewHolder<DestinationHistoryModel> getHolder() {
		return new Holder();
	}

	@Override
	public Filter getFilter() {
		// A new filter is built on each call; it keeps no state between calls.
		return new MyFilter();
	}

	private class Holder implements ViewHolder<DestinationHistoryModel>{
		TextView title;
		@Override
		public void initViews(View v,int position) {
			title=(TextView)v.findViewById(R.id.title);
		}

		@Override
		public void updateDatas(DestinationHistoryModel destinationHistoryModel,int position) {
			// The row text is whatever DestinationHistoryModel.toString() returns.
			title.setText(destinationHistoryModel.toString());
		}

		@Override
		public void doOthers(DestinationHistoryModel destinationHistoryModel,int position) {

		}
	}
	private class MyFilter extends Filter{
		// No filtering is done; always yields empty results.
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
		}
	}
}
