/*
 * Application-wide holder for state the activities share: the logged-in PassengerInfo, token,
 * location server, current booking, passenger status and a countdown value, each exposed through
 * plain getters and setters. onCreate builds the XMPP ServiceManager, takes the ActivityStack
 * singleton and starts the Baidu map manager. The map manager can be destroyed and is rebuilt
 * lazily on the next getMapManager call. Activities are pushed onto the stack, except FlashScreen
 * and Login, so releaseActivity can finish all tracked ones at once.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.Activity;
import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.push.ServiceManager;
import com.jaltenex.jiezu.passenger.util.ActivityStack;
import com.jaltenex.jiezu.passenger.util.LogUtil;

/**
 * 
 * define global variables
 * 
 */
public class MApp extends Application {
	private BMapManager mapManager;
	/**
	 * Created in onCreate; the start, stop, connect and disconnect methods below only delegate to
	 * it, so they rely on onCreate having run.
	 */
	public ServiceManager xmppService;
	private ActivityStack stack;
	private BookingForPassengerVo bookingForPassengerVo;
	/**
	 * Starts as FREE until a caller sets another Constants.PASSENGER_STATUS value.
	 */
	private int passengerStatus = Constants.PASSENGER_STATUS.FREE;
	private int countdown;

	/**
	 * set the countdown time
	 */
	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	/**
	 * get the countdown time
	 */
	public int getCountdown() {
		return this.countdown;
	}

	public int getPassengerStatus() {
		return passengerStatus;
	}

	public void setPassengerStatus(int passengerStatus) {
		this.passengerStatus = passengerStatus;
	}

	public BookingForPassengerVo getBookingForPassengerVo() {
		return bookingForPassengerVo;
	}

	public void setBookingForPassengerVo(
			BookingForPassengerVo bookingForPassengerVo) {
		this.bookingForPassengerVo = bookingForPassengerVo;
	}

	private TokenModel token;

	public TokenModel getToken() {
		return this.token;
	}

	public void setToken(TokenModel token) {
		this.token = token;
	}

	private PassengerInfo passengerInfo;

	public PassengerInfo getPassengerInfo() {
		return passengerInfo;
	}

	public void setPassengerInfo(PassengerInfo passengerInfo) {
		this.passengerInfo = passengerInfo;
	}

	private LocationServerModel locationServer;

	public void setServer(LocationServerModel locationServer) {
		this.locationServer = locationServer;
	}

	public LocationServerModel getServer() {
		return this.locationServer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		xmppService = new ServiceManager(this);
		stack = ActivityStack.getInstance();
		initBMapManager();
	}

	private void initBMapManager() {
		mapManager = new BMapManager(getBaseContext());
		// Set Baidu Map SDK's API key
		mapManager.init("YOUR_BAIDU_MAP_API_KEY", null);
	}

	/**
	 * Rebuilds the manager if destroyMapManager ran earlier, so this getter never returns null.
	 */
	public BMapManager getMapManager() {
		if (mapManager == null)
			initBMapManager();
		return mapManager;
	}

	public void destroyMapManager() {
		if (mapManager != null) {
			mapManager.destroy();
			// Cleared so getMapManager knows to recreate it and a second destroy call does
			// nothing.
			mapManager = null;
		}
	}

	public void pushActivityToStack(Activity activity) {
		// Activities whose local class name equals the simple name of FlashScreen or Login are
		// never tracked, so releaseActivity never finishes them.
		if (activity.getLocalClassName().equals(
				FlashScreen.class.getSimpleName())
				|| activity.getLocalClassName().equals(
						Login.class.getSimpleName()))
			return;
		if (stack == null)
			stack = ActivityStack.getInstance();
		stack.push(activity);
	}

	/**
	 * Returns null instead of popping when the stack was never obtained or holds nothing.
	 */
	public Activity popActivity() {
		if (stack != null && !stack.isEmpty()) {
			return stack.pop();
		}
		return null;
	}

	public void releaseActivity() {
		// Pops and finishes each tracked activity, logging its name, until the stack is empty.
		while (!stack.isEmpty()) {
			Activity a = stack.pop();
			a.finish();
			LogUtil.debug("MApp.releaseActivity() => "
					+ a.getLocalClassName() + " finished.");
		}
	}

	public void destroyStack() {
		stack.destroy();
	}

	public void startXmppService() {
		xmppService.startService();
	}

	public void stopXmppService() {
		xmppService.stopService();
	}

	public void disconnectXmppService() {
		xmppService.disconnectXMPP();
	}

	public void connectXmppService() {
		xmppService.connectToXMPP();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
