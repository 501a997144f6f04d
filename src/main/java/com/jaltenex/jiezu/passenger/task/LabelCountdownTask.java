/*
 * Runs a one-second countdown on a background thread, shows it in a TextView through a Handler,
 * and calls back at zero. The thread idles while the count is negative; resetCount sets a count
 * and reStart wakes the thread, in that order, since a wake-up with the count unchanged just waits
 * again. At zero it posts the finish message and sleeps until the next resetCount and reStart.
 * clearCount sets -1 and blanks the label, and an interrupt ends the thread.
 */
package com.jaltenex.jiezu.passenger.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.ui.MApp;
import com.jaltenex.jiezu.passenger.util.LogUtil;

public class LabelCountdownTask extends Thread {
	
	private TextView _label; // 更新文字的TextView
	private DialogCounterTaskCallback _callback;
	/**
	 * -1 means idle, a positive value is the seconds left and 0 means finished; both this thread
	 * and the handler read it.
	 */
	private int _time = -1; // 时间计数
	private static final int CLEAR_TEXT = 1000;
	private static final int HIDDEN_LAYOUT = 1002;
	
	public static LabelCountdownTask task = null;

	private Activity activity;
	private MApp application;
	private Context mContext;
	
	public LabelCountdownTask(Activity context, TextView label,DialogCounterTaskCallback callback) {
		this.activity = context;
		this.mContext = context;
		application = (MApp)context.getApplication();
		_label = label;
		_callback = callback;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Log.e("TAG1", "run() " + _time);
				while (_time > 0) {
					// Sleeping before posting puts the first tick one second after the count
					// starts.
					Thread.sleep(1000);
					/* 向Handler发送消息，更新UI */
					handler.sendEmptyMessage(_time);
					_time--;
				}
				if (_time == 0 && _label != null) {
					Log.e("TAG1", "hidden layout " + _time);
					handler.sendEmptyMessage(HIDDEN_LAYOUT);
					synchronized (this) {
						try {
							// Waits until a resetCount and reStart, which the finish callback may
							// already have made; an interrupt ends the thread.
							while (_time == 0)
								wait();
						} catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    throw ex;
                        }
					}
				}

				if (_time < 0) {
					synchronized (this) {
						try {
							Log.e("TAG1", "wait " + _time);
							while (_time < 0)
								wait();
						} catch (InterruptedException ex) {
                            ex.printStackTrace();
                            throw ex;
                        }
					}
				}
			}
		} catch (InterruptedException ignore) {
			LogUtil.error("LabelCountdownTask stop...", ignore);
		}
	}

	/**
	 * 倒计时清空标签和时间
	 */
	public void clearCount() {
		this._time = -1;
		handler.sendEmptyMessage(CLEAR_TEXT);
	}

	/**
	 * 重设时间
	 * 
	 * @param time
	 */
	public void resetCount(int time) {
		this._time = time;
	}

	public void reStart() {
		synchronized (this) {
			notify(); // 重新执行ui更新
		}
	}

	public int getCount() {
		return _time;
	}

	/**
	 * 每秒更新数据
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case CLEAR_TEXT:
				if (_label != null) {
					_label.setText("");
				}
				break;
			case HIDDEN_LAYOUT:
				if (_callback != null) {
					_callback.countdownFinished();
				}
				break;
			default:
				// Shows the field's value at handling time; msg.what only selects this branch, and
				// a count of zero or less is not shown.
				if (_label != null && _time > 0) {
					_label.setText(String.valueOf(_time));
				}
			}
		}
	};

	public interface DialogCounterTaskCallback {
		void countdownFinished();
	}
}
