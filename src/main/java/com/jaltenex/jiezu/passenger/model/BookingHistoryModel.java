/*
 * Serializable bean: a list of booking records plus a total count.
 */
package com.jaltenex.jiezu.passenger.model;

import java.util.List;

public class BookingHistoryModel implements IModelBean {
	
	public int totalCount;
	
	public List<BookingForPassengerVo> bookingList;

}
