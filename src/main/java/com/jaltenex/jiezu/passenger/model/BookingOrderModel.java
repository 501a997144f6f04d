package com.jaltenex.jiezu.passenger.model;

public class BookingOrderModel implements IModelBean {
	
	/*bookingId	        预约单 ID
	driverName	        司机名称
	plateNo				车牌号
	driverContact		司机联系方式
	bookingTime			预约时间
	tip 				小费
	distance			距离
	startPosition		出发地
	endPosition			目的地
	sharing	（只包含0和1）		是否是拼车订单，0：非拼车，1：拼车
	passengerId			预约乘客的ID
	status				订单状态，（ready、taken）准备好、接单
*/
	public String bookingId;
	public String driverName;
	public String plateNo;
	public String driverContact;
	public String bookingTime;
	/**
	 * The tip is an int here but a String in BookingForPassengerVo.
	 */
	public int tip;
	public String distance;
	public String startPosition;
	public String endPosition;
	/**
	 * sharing is text holding only "0" or "1".
	 */
	public String sharing;
	public int passengerId;
    public String status;
}
