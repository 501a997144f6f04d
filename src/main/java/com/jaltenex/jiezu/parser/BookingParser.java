/*
 * Maps the data object of a booking reply to one BookingForPassengerVo. Top-level booking fields
 * are copied when present; when a driver block is present, the driver and its vehicle, including
 * the company name and contact, must be complete. The list overload returns null.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingParser extends BaseParser<BookingForPassengerVo> {

	@Override
	public BookingForPassengerVo parseData(JSONObject jsonObj) {

		try {
			BookingForPassengerVo vo = new BookingForPassengerVo();
			// status is required; without it the catch returns null for the whole booking.
			vo.status = jsonObj.getInt("status");
			if (jsonObj.has("acceptlatitude")) {
				vo.lat = jsonObj.getDouble("acceptlatitude");
			}
			if (jsonObj.has("acceptlongitude")) {
				vo.lng = jsonObj.getDouble("acceptlongitude");
			}
			if (jsonObj.has("current_position")) {
				vo.currentPosition = jsonObj.getString("current_position");
			}
			if (jsonObj.has("destination")) {
				vo.destination = jsonObj.getString("destination");
			}
			if (jsonObj.has("tip")) {
				vo.tip = jsonObj.getString("tip");
			}
			if (jsonObj.has("sharing")) {
				vo.sharing = jsonObj.getString("sharing");
			}
			if (jsonObj.has("id")) {
				vo.bookingId = jsonObj.getString("id");
			}
			if (jsonObj.has("type")) {
				vo.type = jsonObj.getString("type");
			}
			// A driver block needs id and contact inside it, plus a top-level vehicle with id,
			// plateno, company and companycontact. Any missing key throws, and the catch drops the
			// partly filled vo by returning null; only a missing name is tolerated, stored as the
			// empty string.
			if (jsonObj.has("driver")) {
				JSONObject obj = jsonObj.getJSONObject("driver");
				if (obj != null) {
					if (obj.has("name"))
						vo.driver = obj.getString("name");
					else
						vo.driver = "";
					vo.driverId = obj.getInt("id");
					vo.contact = obj.getString("contact");
					JSONObject objTmp = jsonObj.getJSONObject("vehicle");
					vo.vehicleXmppId = objTmp.getInt("id");
					vo.plateno = objTmp.getString("plateno");
					vo.companyName = objTmp.getString("company");
					vo.companyContact = objTmp.getString("companycontact");
					// orderTime is not read from the reply. It is stamped from the device clock in
					// its default time zone at parse time, so it records when this reply was read.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					vo.orderTime = formatter.format(new Date());
				}
			}
			return vo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public BookingForPassengerVo parseData(JSONArray jsonArr) {
		return null;
	}
}
