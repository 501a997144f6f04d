package com.jaltenex.jiezu.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over getDataList() whose rows are inflated from one layout. Each new row gets its
 * own holder from getHolder(), kept in the row's tag; initViews runs once per row, updateDatas and
 * doOthers every time the row is shown.
 */
public abstract class AbsAdapter<T> extends BaseAdapter {
	protected Activity context;
	private final int rowLayout;
	/**
	 * getDataList hands out this same list, so callers edit it in place.
	 */
	private final List<T> dataList = new ArrayList<T>();

	public AbsAdapter(Activity context, int rowLayout) {
		this.context = context;
		this.rowLayout = rowLayout;
	}

	public abstract ViewHolder<T> getHolder();

	/**
	 * The adapter's own list; after changing it call notifyDataSetChanged().
	 */
	public List<T> getDataList() {
		return dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public T getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder<T> holder;
		if (convertView == null) {
			// With attachToRoot false the list attaches the row itself, while the parent still
			// supplies the layout params.
			convertView = context.getLayoutInflater().inflate(rowLayout, parent, false);
			holder = getHolder();
			holder.initViews(convertView, position);
			convertView.setTag(holder);
		} else {
			// A recycled row keeps its first holder, so the position passed to initViews is only
			// the row's first one.
			holder = (ViewHolder<T>) convertView.getTag();
		}
		T data = getItem(position);
		holder.updateDatas(data, position);
		holder.doOthers(data, position);
		return convertView;
	}

	/**
	 * Binds one row: initViews finds the row's views, updateDatas fills them from the item,
	 * doOthers does any further work for the item.
	 */
	public interface ViewHolder<T> {
		void initViews(View v, int position);

		void updateDatas(T data, int position);

		void doOthers(T data, int position);
	}
}
