package com.jaltenex.jiezu.passenger.model;

/**
 * Booking record shown to the passenger; status takes BOOKING_STATUS values.
 */
public class BookingForPassengerVo implements IModelBean {

    public String bookingId;// 订单Id
    public String type;// 公用、私有
    public String destination;// 目的地
    public String bookTime;// 预约时间
    public String rate;// 价格预测
    public String sharing;// 订单共享
    public int status;// 订单状态
    /**
     * These text fields default to empty rather than null when the source leaves them out.
     */
    public String driver = ""; // 司机姓名
    public String plateno = ""; // 车牌号
    public String orderTime = ""; //下单时间
    public String contact = ""; //联系电话
    public String currentPosition = ""; //当前位置
    public double lat;//订单纬度
    public double lng;//订单经度


    public int vehicleID;//订单所属车辆ID
	public int driverId;//司机ID
	public long sendTime;
	public String companyName;//公司名称
	public String companyContact;//呼叫中心
	public String tip; //小费

    public int vehicleXmppId;

}
