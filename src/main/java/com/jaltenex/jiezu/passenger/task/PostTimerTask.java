/*
 * Reports the passenger's position each time a Timer runs it. run takes the last fix from the
 * location overlay and sends it by UDP to the location server; while a chat with the driver is
 * enabled, it also sends it as a JSON message over XMPP. The status field is set from outside and
 * goes into each UDP report. enableChat and disableChat switch the driver messages on and off,
 * uploadLocation sends the UDP report alone, and a null fix sends nothing.
 */
package com.jaltenex.jiezu.passenger.task;

import android.content.Context;
import android.location.Location;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.push.XMPPManager;
import com.jaltenex.jiezu.passenger.util.GeoCoder;
import com.jaltenex.jiezu.passenger.util.UdpMsgSender;
import com.jaltenex.jiezu.passenger.views.LocationOverlay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.json.JSONException;
import org.json.JSONObject;

public class PostTimerTask extends TimerTask {

	private LocationOverlay mLocationOverlay;
	private int passengerID;
	private GeoCoder coder;
	private XMPPManager xmppManager;
	private LocationServerModel mServer;
	private UdpMsgSender udpSender;
	/** 乘客当前状态*/
	private int status;
	
	/** 与司机单独聊天 */
	private Chat chat;
	
	public PostTimerTask(Context context, LocationOverlay locationOverlay,
			int passengerID, LocationServerModel server) {
		this.mLocationOverlay = locationOverlay;
		this.passengerID = passengerID;
		this.coder = new GeoCoder();
		this.xmppManager = XMPPManager.getInstance(context);
		this.mServer = server;
		this.udpSender = new UdpMsgSender(mServer, context);
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public boolean cancel() {
		return super.cancel();
	}
	
	/** 启用同司机的对话 */
	public void enableChat(String driverPhone) {
		chat = null;
		// The chat peer address is built from the driver's phone, so phone "138" gives
		// vehicle_138@jiezu.
		chat = xmppManager.createChat("vehicle_"+driverPhone+"@jiezu");
	}
	
	public void disableChat() {
		chat = null;
	}
	
	private String buildMsgForUDP(Location location, int status) {
		Calendar calendar = Calendar.getInstance();
		// 格式化日期
		SimpleDateFormat simData = new SimpleDateFormat("yyyyMMddHHmmss");
		// The timestamp is 14 digits from year down to second, in the device's default time zone.
		String postTime = simData.format(calendar.getTime());
		StringBuilder builder = new StringBuilder();
		// Fields follow in a fixed order with longitude first. Example: id 12, longitude 116.4,
		// latitude 39.9, altitude 50.0 and status 2 give
		// +JZRPT:CUSRSP,12,<time>,116.4,39.9,50.0,<8 chars>,2.
		builder.append("+JZRPT:CUSRSP,");
		builder.append(passengerID).append(",");
		builder.append(postTime).append(",");
		builder.append(location.getLongitude()).append(",");
		builder.append(location.getLatitude()).append(",");
		builder.append(location.getAltitude()).append(",");
		// Only the first eight characters of the encoded position are sent; encode must return at
		// least eight, or substring throws.
		builder.append(coder.encode(location.getLatitude(), location.getLongitude()).substring(0, 8)).append(",");
		builder.append(status);
		return builder.toString();
	}
	
	private String buildMsgForXMPP(Location location) {
		String jsonResult = null;
		try {
			// PassengerCurrentPosition节点下包含的属性 lat,lng,id
			JSONObject passenger = new JSONObject();
			passenger.put("lat", String.valueOf(location.getLatitude()));
			passenger.put("lng", String.valueOf(location.getLongitude()));
			passenger.put("id", passengerID);
			// PassengerCurrentPosition节点
			JSONObject passengerCurrentPosition = new JSONObject();
			passengerCurrentPosition.put("PassengerCurrentPosition", passenger);
			// For id 12 at 39.9, 116.4 the text is
			// {"PassengerCurrentPosition":{"lat":"39.9","lng":"116.4","id":12}}, with the
			// coordinates as strings and the id as a number. A JSONException leaves the result
			// null.
			jsonResult = passengerCurrentPosition.toString();
		} catch (JSONException e) {
			e.printStackTrace();
	    }
		return jsonResult;
	}
	
	public void uploadLocation(Location location) {
		if (location == null) {
			return;
		}
		udpSender.send(buildMsgForUDP(location, status));
	}
	
	public void doLocationPost(Location location) {
		if (location == null) {
			return;
		}

		// 组织并发送UDP给location server
		udpSender.send(buildMsgForUDP(location, status));

		// 发送位置XMPP给司机
		if (chat != null) {
			xmppManager.sendMessage(chat,buildMsgForXMPP(location),"PUSH_MSG_PASSENGER_COORDINATE");
		}
	}

	@Override
	public void run() {
		doLocationPost(mLocationOverlay.getLastFix());
	}

}
