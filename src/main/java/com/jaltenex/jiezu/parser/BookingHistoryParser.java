/*
 * Builds a booking history page from the data object of a reply: parseData reads the total count,
 * then turns each element of the optional lists array into a BookingForPassengerVo through
 * parseBookingForPassengerVo. Only the object form is handled, so a reply whose payload comes
 * under list yields null. Per-booking reading mirrors BookingParser, except that accept time, book
 * time and rate are taken from the reply and the vehicle's company details are not read.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.BookingHistoryModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingHistoryParser extends BaseParser<BookingHistoryModel> {

	/**
	 * count is required; if it is missing or not an integer, the catch makes the whole page null.
	 */
	@Override
	public BookingHistoryModel parseData(JSONObject jsonObj) {

		try {
			BookingHistoryModel model = new BookingHistoryModel();
			model.totalCount = jsonObj.getInt("count");
			model.bookingList = new ArrayList<BookingForPassengerVo>();
			if (jsonObj.has("lists")) {
				JSONArray arr = jsonObj.getJSONArray("lists");
				for (int i = 0; i < arr.length(); i++) {
					// The helper gives null for an element it cannot read, and that null is added
					// as is, so three elements with a bad second one give [vo, null, vo] and
					// bookingList keeps one slot per element.
					BookingForPassengerVo vo = parseBookingForPassengerVo(arr
							.getJSONObject(i));
					model.bookingList.add(vo);
				}
			}
			return model;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Array payloads are not read, so doParse returns null for them.
	 */
	@Override
	public BookingHistoryModel parseData(JSONArray jsonArr) {
		return null;
	}

	/**
	 * status is the only top-level key that must be present; every other key is copied only when
	 * has() reports it, so absent ones keep the model's initial values. Any exception, including a
	 * broken driver or vehicle block, turns the whole element into null.
	 */
	private BookingForPassengerVo parseBookingForPassengerVo(JSONObject jsonObj) {
		try {
			BookingForPassengerVo vo = new BookingForPassengerVo();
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
			if (jsonObj.has("accepttime")) {
				vo.orderTime = jsonObj.getString("accepttime");
			}
			if (jsonObj.has("booktime")) {
				vo.bookTime = jsonObj.getString("booktime");
			}
			if (jsonObj.has("rate")) {
				vo.rate = jsonObj.getString("rate");
			}
			if (jsonObj.has("driver")) {
				JSONObject obj = jsonObj.getJSONObject("driver");
				if (obj != null) {
					if (obj.has("name"))
						vo.driver = obj.getString("name");
					else
						vo.driver = "";
					// Once "driver" is present, its id and contact and the top-level vehicle's id and
					// plate are all required.
					vo.driverId = obj.getInt("id");
					vo.contact = obj.getString("contact");
					JSONObject objTmp = jsonObj.getJSONObject("vehicle");
					vo.vehicleXmppId = objTmp.getInt("id");
					vo.plateno = objTmp.getString("plateno");
				}
			}
			return vo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
