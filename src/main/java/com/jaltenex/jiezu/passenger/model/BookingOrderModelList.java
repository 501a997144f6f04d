/*
 * Serializable wrapper holding a list of booking order records.
 */
package com.jaltenex.jiezu.passenger.model;

import java.util.List;

public class BookingOrderModelList implements IModelBean {

    public List<BookingOrderModel> bookingOrderModels;

}
