/*
 * Lists the passenger's booking history one page at a time, with a footer row that fetches the
 * next page when tapped. onResume clears the list, resets page to 1 and calls loadData, so each
 * return to this screen reloads from the first page. loadData requests the current page, appends
 * its bookings to the adapter and uses the total count to switch the footer between load more and
 * no more. A connect timeout is retried once on the secondary server; other failures step page
 * back.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltenex.commons.JalteNexHttpClient.OnAsynExecute;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.adapter.HistoryOrdersAdapter;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.BookingHistoryParser;
import com.jaltenex.jiezu.passenger.model.BookingHistoryModel;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.task.QueryBookingHistoryTask;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.views.TopBar;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class HistoryOrders extends AbstractActivity {

	private TopBar topBar;
	private HistoryOrdersAdapter adapter;
	private ListView listView;
	/**
	 * 当前页
	 */
	private int page = 1;
	private View footerBar;
	private TextView footerText;
	private ProgressBar progressBar;

	@Override
	public void initViews() {
		setContentView(R.layout.histroy_orders);
		topBar = (TopBar) findViewById(R.id.top_bar);
		listView = (ListView) findViewById(R.id.list);
		topBar.setTitleText(R.string.history_title);
		topBar.setTitleTextColor(Color.WHITE);
		topBar.setTitleTextSize(18);
		topBar.setLeftButtonText(R.string.back);
		topBar.setLeftButtonTextColor(Color.WHITE);
		topBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				onBackPressed();
			}
		});
		topBar.setRightBtnVisiable(false);
		adapter = new HistoryOrdersAdapter(this, R.layout.system_msg_list_item);

		footerBar = View.inflate(this, R.layout.footer_layout, null);
		// Added before setAdapter, which older Android versions require for footers; it stays
		// hidden until a loaded page shows more exist.
		listView.addFooterView(footerBar);
		listView.setAdapter(adapter);
		footerBar.setVisibility(View.GONE);
		footerText = (TextView) footerBar.findViewById(R.id.loading_more_text);
		progressBar = (ProgressBar) footerBar
				.findViewById(R.id.loading_more_progress_bar);

		footerBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoadingMore(true);
				// The page number goes up before the request, and back down if it fails. Each result
				// is appended to the list already shown.
				page++;
				loadData();
			}
		});
	}

	private void showLoadingMore(boolean isLoading) {
		if (isLoading) {
			footerText.setText("加载中...");
			progressBar.setVisibility(View.VISIBLE);
			footerBar.setVisibility(View.VISIBLE);
		} else {
			footerText.setText("加载更多...");
			footerBar.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showNoMore() {
		footerText.setText("没有更多内容了...");
		progressBar.setVisibility(View.GONE);
		// Disabling stops further clicks until onResume enables it again; visibility is untouched,
		// so if every booking fits on the first page the footer stays hidden.
		footerBar.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 清空数据
		adapter.getDataList().clear();
		page = 1;
		footerBar.setEnabled(true);
		loadData();
	}

	private int getTotalPage(int totalCount) {
		// Rounds up with integer division: a totalCount equal to PAGE_SIZE gives 1 page, PAGE_SIZE
		// + 1 gives 2, and for a PAGE_SIZE above 1 a count of 0 also gives 1 because -1 /
		// PAGE_SIZE truncates to 0.
		return ((totalCount - 1)/Constants.PAGE_SIZE) + 1;
	}

	private void loadData() {
		// Closed by close() of whichever attempt finishes last.
		DialogUtil.showDialog(this, "加载数据...");
		final QueryBookingHistoryTask task = new QueryBookingHistoryTask(
				mApplication.getToken(), mApplication.getPassengerInfo().id,
				this, page);
		task.setServer(mServer.toString());
		task.asyncExecute(new OnAsynExecute() {
			private boolean isTimeout;

			@Override
			public void onSuccess(JalteNexHttpResponse jalteNexHttpResponse) {
				onSuccessHandler(jalteNexHttpResponse);
			}

			private void onSuccessHandler(JalteNexHttpResponse response) {
				LogUtil.error(response.getBody());
				BookingHistoryParser parser = new BookingHistoryParser();
				try {
					BookingHistoryModel model = parser.doParse(response
							.getBody());
					if (parser.getResponseCode() == 10000) { // not login
						goLogin();
					} else if (parser.getResponseCode() == BaseParser.SUCCESS) {
						// An empty page adds nothing but still updates the footer below; if the
						// total has dropped below page, the footer is left as it was.
						if (model.bookingList.size() > 0) {
							adapter.getDataList().addAll(model.bookingList);
							adapter.notifyDataSetChanged();
						}
						// With 45 bookings (3 pages), "load more" shows after pages 1 and 2 and
						// "no more" after page 3.
						if (getTotalPage(model.totalCount) >= page) {
							if (getTotalPage(model.totalCount) == page) {
								showNoMore();
							} else {
								showLoadingMore(false);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HistoryOrders.this, R.string.request_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFaild(Exception e) {
				if (e instanceof ConnectTimeoutException) {
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new OnAsynExecute() {
						@Override
						public void onSuccess(
								JalteNexHttpResponse jalteNexHttpResponse) {
							onSuccessHandler(jalteNexHttpResponse);
						}

						@Override
						public void onFaild(Exception e) {
							// Undoes the footer click's increment, so the next tap asks for the
							// same page again.
							page--;
							Toast.makeText(HistoryOrders.this,
									R.string.request_error, Toast.LENGTH_SHORT)
									.show();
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
					page--;
					Toast.makeText(HistoryOrders.this, R.string.request_error,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public boolean close() {
				// After a timeout the dialog stays up and the retry's close() ends it; otherwise
				// it is closed here.
				if (!isTimeout) {
					DialogUtil.close();
				}
				return !isTimeout;
			}
		});
	}
}
