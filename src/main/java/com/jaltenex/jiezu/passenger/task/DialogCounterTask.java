/*
 * Runs a one-per-second countdown on a worker thread and shows it on a dialog button, a plain
 * button or a text label. UI changes go through a Handler created by whichever thread constructs
 * the task, so the task must be built on a thread that has a Looper, normally the UI thread. run()
 * posts one tick a second, then a single end message that closes the dialog, restores the button
 * or calls the callback.
 */
package com.jaltenex.jiezu.passenger.task;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

public class DialogCounterTask extends Thread {
	private AlertDialog _dialog = null;
	private Button _button;
	private TextView _label;

	private String _buttonText = "";

	private int _time;
	
	private DialogCounterTaskCallback _callback;

	private static final int CLOSE_DIALOG = 1000;
	private static final int DISABLE_BUTTON = 1001;
	private static final int HIDDEN_LAYOUT = 1002;

	/**
	 * Bound to the constructing thread's looper, so every widget change below happens on that
	 * thread, not the counting thread.
	 */
	private final Handler handler = new Handler() {

		public void handleMessage(Message message) {

			switch (message.what) {
			case CLOSE_DIALOG:
				if (_dialog != null && _dialog.isShowing()) {
					_dialog.dismiss();
				}
				break;
			case DISABLE_BUTTON:
				if (_button != null) {
					_button.setEnabled(true);
					_button.setText(_buttonText);
				}
				break;
			case HIDDEN_LAYOUT:
				if(_callback != null) {
					_callback.countdownFinished();
				}
				break;
			default:
				// Ticks arrive with message code equal to the count, but the text is drawn from
				// the shared _time field.
				if (_button != null) {
					if (_time != 0) {
						_button.setText(_buttonText + "(" + _time + ")");
					} else {
						_button.setText(_buttonText);
					}
				} else if (_label != null) {
					_label.setText(_time + "");
				}
				break;
			}
		}
	};

	/**
	 * which is passed to AlertDialog.getButton, so the dialog must already have created its
	 * buttons, or _button is null and the next lines throw.
	 */
	public DialogCounterTask(int which, AlertDialog dialog, int time) {
		_dialog = dialog;
		_button = _dialog.getButton(which);

		_time = time;
		_buttonText = _button.getText().toString();
		_button.setText(_buttonText + "(" + _time + ")");
	}

	public DialogCounterTask(Button button, int time) {
		_button = button;
		// Keeps the button unusable during the countdown. The DISABLE_BUTTON message at the end
		// re-enables it and restores its text.
		_button.setEnabled(false);

		_time = time;
		_buttonText = _button.getText().toString();
		// Posts an immediate tick so the count shows before the first second passes.
		handler.sendEmptyMessage(_time);
	}

	public DialogCounterTask(TextView label, int time, DialogCounterTaskCallback callback) {
		_label = label;

		_time = time;
		_label.setText(_time + "");
		
		_callback = callback;
	}

	public void run() {

		// With a count of 3, the loop sleeps and ticks three times and exits at 0, so the end
		// message comes about 3 seconds after start. An interrupt only cuts that second short,
		// because the count still drops.
		while (_time > 0) {
			try {
				sleep(1000);
				handler.sendEmptyMessage(_time);
			} catch (InterruptedException e) {
				// Ignored
			}
			_time--;
		}

		// The dialog constructor sets both _dialog and _button, so the dialog form always takes
		// this first branch and closes the dialog.
		if (_dialog != null) {
			handler.sendEmptyMessage(CLOSE_DIALOG);
		} else if (_button != null) {
			handler.sendEmptyMessage(DISABLE_BUTTON);
		} else if (_label != null) {
			handler.sendEmptyMessage(HIDDEN_LAYOUT);
		}
	}
	
	public interface DialogCounterTaskCallback {
		void countdownFinished();
	}

}
