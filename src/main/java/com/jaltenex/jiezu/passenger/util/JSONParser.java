/*
 * Turns JSON text from the server and from route and place lookups into the app's model objects,
 * with one static method per message type. Each method catches only JSONException, prints its
 * stack trace and returns null. cancelReason instead falls back to a fixed message, and
 * parserPoiCoordinate may return a partly filled object. Other exceptions, such as a
 * NumberFormatException from Double.valueOf, reach the caller.
 */
package com.jaltenex.jiezu.passenger.util;

import com.baidu.mapapi.GeoPoint;
import com.jaltenex.jiezu.passenger.map.RouteDecoder;
import com.jaltenex.jiezu.passenger.map.SingleTaxiLocationOverlayItem;
import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.BookingTimeOut;
import com.jaltenex.jiezu.passenger.model.CallCenterInfo;
import com.jaltenex.jiezu.passenger.model.MapRoute;
import com.jaltenex.jiezu.passenger.model.PoiCoordinate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Returns null unless status is OK in any letter case, and reads only the first route and its
	 * first leg.
	 */
	public static MapRoute parseRoute(String json) {
		MapRoute route = null;

		try {
			JSONObject j = new JSONObject(json);
			String status = j.getString("status");
			if (!status.equalsIgnoreCase("OK"))
				return null;

			route = new MapRoute();

			// get main json objects
			JSONArray routes = j.getJSONArray("routes");
			// On an empty routes array opt(0) yields null, and the call made on it then throws a
			// NullPointerException, which the JSONException handler does not catch.
			JSONObject firstRoute = (JSONObject) routes.opt(0);
			JSONObject jsonRoute = (JSONObject) routes.opt(0);

			// get the route and map to a list of geopoints
			JSONObject overviewPolylines = jsonRoute
					.getJSONObject("overview_polyline");
			String encodedString = overviewPolylines.getString("points");
			route.routs = RouteDecoder.decodePoly(encodedString);

			// get distance, duration
			JSONArray legs = firstRoute.getJSONArray("legs");
			JSONObject leg = (JSONObject) legs.opt(0);
			// distance and time keep the leg's display text rather than a numeric value.
			route.distance = leg.getJSONObject("distance").getString("text");
			route.time = leg.getJSONObject("duration").getString("text");
		} catch (JSONException e) {
			route = null;
			e.printStackTrace();
		}

		return route;
	}

	public static BookingForPassengerVo parserBooking(String sucMsg) {
		LogUtil.debug("JSONParser.parserBooking" + sucMsg);
		BookingForPassengerVo vo;
		try {
			JSONObject j = new JSONObject(sucMsg);
			JSONObject json = j.getJSONObject("message");
			vo = new BookingForPassengerVo();
			// getInt, getLong and getString throw when a key is missing, so vehicleXmppId, status,
			// both accept coordinates and sendTime are required, and any one missing makes the
			// whole result null.
			vo.vehicleXmppId = json.getInt("vehicleXmppId");
			vo.status = json.getInt("status");
			String lat = json.getString("acceptlatitude");
			// An empty coordinate string leaves lat or lng at its default instead of failing.
			if(lat!=null && !"".equals(lat)){
			   vo.lat = Double.valueOf(lat);
		    }
			String lng = json.getString("acceptlongitude");
			if(lng!=null && !"".equals(lng)){
				vo.lng = Double.valueOf(lng);
			}
			vo.sendTime = json.getLong("sendTime");
			if(json.has("current_position")) 
				vo.currentPosition = json.getString("current_position");
			if(json.has("destination")) 
				vo.destination = json.getString("destination");
			if(json.has("tip")) 
				vo.tip = json.getString("tip");
			if(json.has("sharing")) 
				vo.sharing = json.getString("sharing");
			if(json.has("id")) 
				vo.bookingId = json.getString("id");
			if(json.has("driver")) {
				String driver = json.getString("driver");
				// getString turns a nested object into JSON text and a JSON null into the text
				// null, which is skipped here along with an empty value.
				if(driver!=null && !"".equals(driver) && !"null".equals(driver)){
					JSONObject driverJson = new JSONObject(driver);
					vo.driver = driverJson.getString("name");
					vo.driverId = driverJson.getInt("id");
					vo.contact = driverJson.getString("contact");
				}
			}
			if(json.has("vehicle")) {
				String vehicle = json.getString("vehicle");
				if(vehicle!=null && !"".equals(vehicle) && !"null".equals(vehicle)){
					JSONObject vehicleJson = new JSONObject(vehicle);
					vo.plateno = vehicleJson.getString("plateno");
					vo.companyName = vehicleJson.getString("company");
					vo.companyContact = vehicleJson.getString("companycontact");
				}
			}
			// orderTime is the device clock at the moment of parsing, formatted in the default
			// time zone, not a time taken from the message.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			vo.orderTime = format.format(new Date());
		} catch (JSONException e) {
			e.printStackTrace();
			vo = null;
		}
		return vo;
	}

	public static BookingTimeOut bookingTimeout(String json) {
		LogUtil.debug("JSONParser.bookingTimeout" + json);
		BookingTimeOut timeout = null;
		try {
			JSONObject jsonObject = new JSONObject(json)
					.getJSONObject("message");
			timeout = new BookingTimeOut();
			timeout.phoneList = new ArrayList<CallCenterInfo>();
			JSONArray array = jsonObject.getJSONArray("callCenters");
			// Each callCenters entry becomes one CallCenterInfo, with phonenums stored in number,
			// and an entry missing any key discards the whole result.
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				CallCenterInfo info = new CallCenterInfo();
				info.cityHash = j.getString("cityhash");
				info.cityName = j.getString("cityname");
				info.companyName = j.getString("companyname");
				info.id = j.getString("id");
				info.level = j.getString("level");
				info.number = j.getString("phonenums");
				timeout.phoneList.add(info);
			}
			// cause and sendTime are read after the list, so if either is missing the method
			// returns null even when every call center parsed.
			timeout.cause = jsonObject.getString("cause");
			timeout.sendTime = jsonObject.getString("sendTime");
		} catch (JSONException e) {
			e.printStackTrace();
			timeout = null;
		}
		return timeout;
	}

	public static String cancelReason(String json) {
		String reason = null;
		try {
			JSONObject jsonObject = new JSONObject(json)
					.getJSONObject("message");
			reason = jsonObject.getString("cause");
			// Only the exact uppercase text NULL is replaced, and the same message is returned
			// when parsing fails.
			if (reason.equals("NULL")) {
				reason = "The order has been canceled by passenger.";
			}
		} catch (JSONException e) {
			reason = "The order has been canceled by passenger.";
			e.printStackTrace();
		}
		return reason;
	}

	public static SingleTaxiLocationOverlayItem parserPosition(String jsonStr) {
		SingleTaxiLocationOverlayItem item;
		try {
			JSONObject json = new JSONObject(jsonStr);
			JSONObject position = json.getJSONObject("VehicleCurrentPosition");
			// Degrees are scaled to integer millionths for GeoPoint, truncating toward zero: a lat
			// of 31.2304567 becomes 31230456.
			GeoPoint p = new GeoPoint(
					(int) (position.getDouble("lat") * 1E6), (int) (position.getDouble("lng") * 1E6));

			item = new SingleTaxiLocationOverlayItem(p, "", "");
			item.v_id = position.getInt("id");
		} catch (JSONException e) {
			item = null;
			e.printStackTrace();
		}
		return item;
	}

	public static PoiCoordinate parserPoiCoordinate(String json) {
		PoiCoordinate vo = null;
		try {
			JSONObject result = new JSONObject(json);
			// vo exists as soon as status is OK, so a later error such as a missing result array
			// still returns it with lat and lng unset. An empty array or a first entry without a
			// location returns it the same way, with no error. Coordinates are kept as strings.
			if ("OK".equalsIgnoreCase(result.getString("status"))) {
				vo = new PoiCoordinate();
				JSONArray array = result.getJSONArray("result");
				if (array.length() > 0) {
					JSONObject resultJson = array.getJSONObject(0);
					if (resultJson.has("location")) {
						JSONObject location = resultJson
								.getJSONObject("location");
						vo.lat = location.getString("lat");
						vo.lng = location.getString("lng");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vo;
	}


}
