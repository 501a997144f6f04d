/*
 * Booking timeout message: send time, cause and a list of call-center phone entries.
 */
package com.jaltenex.jiezu.passenger.model;

import java.util.List;

/***
 * 订单预约超时
 */
public class BookingTimeOut {
    /**
     * 发送消息时间
     */
    public String sendTime;
    public String cause;

    public List<CallCenterInfo> phoneList;

}
