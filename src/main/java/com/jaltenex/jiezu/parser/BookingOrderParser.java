/*
 * Reads the list array of a reply into a BookingOrderModelList, one BookingOrderModel per element
 * in array order. The object overload returns null, so a reply whose payload comes under data
 * yields null from doParse.
 */
package com.jaltenex.jiezu.parser;

import com.jaltenex.jiezu.passenger.model.BookingOrderModel;
import com.jaltenex.jiezu.passenger.model.BookingOrderModelList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingOrderParser extends BaseParser<BookingOrderModelList> {

	@Override
	public BookingOrderModelList parseData(JSONObject jsonObj) {
		return null;
	}

	@Override
	public BookingOrderModelList parseData(JSONArray jsonArr) {
		BookingOrderModelList bookingOrderModels = null;
		try {
			bookingOrderModels = new BookingOrderModelList();
			bookingOrderModels.bookingOrderModels = new ArrayList<BookingOrderModel>();

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject bookingObject = jsonArr.getJSONObject(i);
				BookingOrderModel model = new BookingOrderModel();
				// id, destination, starting, sharing, startingTime, status and distance are
				// required. A missing one throws, the catch ends the loop, and the returned list
				// keeps only the elements before the bad one.
				model.bookingId = bookingObject.getString("id");
				model.endPosition = bookingObject.getString("destination");
				model.startPosition = bookingObject.getString("starting");
				// sharing arrives as a JSON boolean and is stored as the string "1" or "0".
				model.sharing = bookingObject.getBoolean("sharing") ? "1" : "0";
				model.bookingTime = bookingObject.getString("startingTime");
				model.status = bookingObject.getString("status");
				model.distance = bookingObject.getString("distance");
				// optInt gives 0 when tip is absent or not numeric.
				model.tip = bookingObject.optInt("tip");

				// driver and vehicle are optional, but once present, name and contact, or plateno,
				// are required inside them.
				if (bookingObject.has("driver")) {
					JSONObject driver = bookingObject.getJSONObject("driver");
					model.driverName = driver.getString("name");
					model.driverContact = driver.getString("contact");
				}
				if (bookingObject.has("vehicle")) {
					JSONObject car = bookingObject.getJSONObject("vehicle");
					model.plateNo = car.getString("plateno");
				}

				bookingOrderModels.bookingOrderModels.add(model);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bookingOrderModels;
	}
}
