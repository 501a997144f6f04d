/*
 * Turns push-message broadcasts into booking, position and cancel updates for the app's UI
 * handler, and posts system notifications. onReceive copies the broadcast extras into an MPacket
 * and hands it to a MsgParser thread with its own Looper. That thread sorts packets by subject,
 * parses the JSON body and sends a message code plus payload to the outer handler. waitForHandler
 * and the notifyAll at the end of run's setup make sendMsg and exit block until the parser's
 * handler exists. After that, exit stops the looper.
 */
package com.jaltenex.jiezu.passenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaltenex.jiezu.passenger.map.SingleTaxiLocationOverlayItem;
import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.model.MPacket;
import com.jaltenex.jiezu.passenger.push.NotifyUtils;
import com.jaltenex.jiezu.passenger.ui.MapUI;
import com.jaltenex.jiezu.passenger.ui.R;
import com.jaltenex.jiezu.passenger.util.JSONParser;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.Utils;

/**
 * The handler given here receives every parsed result, and the context supplies strings and
 * notifications. Both are used from the parser thread.
 */
public class MessageReceiver extends BroadcastReceiver {
	private MsgParser parser;
	private Handler handler;
	private Context ctx;

	/**
	 * If handler is null, the parser accepts packets but drops each one without parsing it.
	 */
	public MessageReceiver(Context ctx, Handler handler) {
		super();
		this.handler = handler;
		this.ctx = ctx;
		parser = new MsgParser();
		// The parser thread is started here, but its handler is only created once run() has begun;
		// a broadcast that arrives before then waits for it.
		parser.start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the push action is handled. Its extras become an MPacket, and sendMsg can block
		// this receiver call until the parser thread has its handler.
		if (intent.getAction().equals(
				"com.jaltenex.push.ACTION_MESSAGE_RECEIVED")) {
			MPacket m = new MPacket();
			m.setBody(intent.getStringExtra("body"));
			m.setSubject(intent
					.getStringExtra("subject"));
			m.setFrom(intent.getStringExtra("from"));
			m.setTo(intent.getStringExtra("to"));

			parser.sendMsg(m);
		}
	}

	/**
	 * Goes through waitForHandler, so calling this right after construction still quits the
	 * parser's looper instead of failing on a null handler.
	 */
	public void exit() {
		parser.exit();
	}

	public class MsgParser extends Thread {

		/**
		 * Volatile so that sendMsg and exit, which run on other threads, see the value the parser
		 * thread writes. It stays null until run() assigns it.
		 */
		public volatile Handler parserMsgHandler;

		/** Waits until run() has created parserMsgHandler. */
		private synchronized void waitForHandler() {
			while (parserMsgHandler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		public void sendMsg(MPacket m) {
			waitForHandler();
			parserMsgHandler
					.sendMessage(parserMsgHandler.obtainMessage(0, m));
		}

		@Override
		public void run() {
			Looper.prepare();
			// Built after Looper.prepare, so it is bound to this thread's looper. All JSON parsing
			// and dispatch below therefore runs on the parser thread.
			parserMsgHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (handler != null) {

						MPacket obj = (MPacket) msg.obj;
						// A packet with no subject cannot be routed, so its body is only logged.
						if (obj.getSubject() == null) {
							LogUtil.debug(obj.getBody());
							return;
						}
						if (obj.getSubject().equals(
								"PUSH_MSG_VEHICLE_RESPONSE")) {
							BookingForPassengerVo booking = JSONParser
									.parserBooking(obj.getBody());
							// If the body cannot be parsed into a booking, the UI gets the ERROR
							// code with no payload.
							if (booking == null) {
								handler.sendEmptyMessage(Constants.BOOKING_STATUS.ERROR);
								return;
							}
							if (booking.status == Constants.BOOKING_STATUS.MATCHED) {
								handler.sendMessage(handler.obtainMessage(
										Constants.BOOKING_STATUS.MATCHED, booking));

								// A notification is posted only when the user is outside the map
								// and call screens; see notify below.
								MsgParser.this.notify(ctx
										.getString(R.string.notification_title_matched));

							} else if (booking.status == Constants.BOOKING_STATUS.SUCCESS) {
								handler.sendEmptyMessage(Constants.BOOKING_STATUS.SUCCESS);

								MsgParser.this.notify(ctx
										.getString(R.string.notification_title_on_board));
							} else {
								// Any other booking status is passed on as the bare code 3 without
								// the booking object.
								handler.sendEmptyMessage(3);
							}
						} else if (obj.getSubject().equals(
								"PUSH_MSG_VEHICLE_COORDINATE")) {
							SingleTaxiLocationOverlayItem point = JSONParser
									.parserPosition(obj.getBody());
							if (point != null) {
								handler.sendMessage(handler.obtainMessage(
										Constants.TAXI_POSITION, point));
							}
						} else if (obj.getSubject().equals(
								"PUSH_MSG_BOOKING_CANCEL")) {
							// The driver-cancel reason is sent as message code 5. The same reason
							// becomes the notification summary.
							handler.sendMessage(handler.obtainMessage(
									5,
									JSONParser.cancelReason(obj.getBody())));

							MsgParser.this.notify(ctx
									.getString(R.string.cancel_order_by_driver),
									JSONParser.cancelReason(obj.getBody()));

						} else if (obj.getSubject().equals(
								"PUSH_MSG_BOOKING_TIMEOUT")) {
							handler.sendMessage(handler.obtainMessage(
									Constants.BOOKING_STATUS.TIME_OUT, 0));
						} else if (obj.getSubject().equals(
								"PUSH_MSG_NO_AVAILABLE_VEHICLE")) {
							handler.sendMessage(handler.obtainMessage(
									Constants.BOOKING_STATUS.NO_AVAILABLE_VEHICLE, 0));
						}
					}
				}
			};
			// Takes the same monitor that the synchronized waitForHandler uses, and wakes every
			// caller waiting for the handler.
			synchronized (this) {
				notifyAll();
			}
			// Blocks here, processing packets, until exit() quits this looper.
			Looper.loop();
		}

		public void notify(String contentText) {

			String currentActivityName = Utils.getCurrentActivityName(ctx);

			// No notification while MapUI or CallCabActivity is in front, since those screens
			// react to the handler messages. A null activity name falls through and the
			// notification is posted.
			if (currentActivityName != null
					&& (currentActivityName.equals("MapUI") || currentActivityName
							.equals("CallCabActivity"))) {
				return;
			}

			NotifyUtils n = new NotifyUtils(ctx);
			n.notify(contentText, ctx.getString(R.string.system_notify),
					R.drawable.icon_36x36, MapUI.class);
		}

		/**
		 * Same screen check as the one-argument version, but the notification also carries a
		 * summary line, such as the cancel reason.
		 */
		public void notify(String contentText, String Summary) {

			String currentActivityName = Utils.getCurrentActivityName(ctx);

			if (currentActivityName != null
					&& (currentActivityName.equals("MapUI") || currentActivityName
							.equals("CallCabActivity"))) {
				return;
			}
			NotifyUtils n = new NotifyUtils(ctx);
			n.notify(contentText, ctx.getString(R.string.system_notify),
					Summary, R.drawable.icon_36x36, MapUI.class);
		}

		public void exit() {
			waitForHandler();
			parserMsgHandler.getLooper().quit();
		}
	}

}
