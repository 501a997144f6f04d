package com.jaltenex.jiezu.passenger.model;

public class CallCenterInfo {

    public String id;//公司ID
    public String companyName;//公司名称
    public String number;//电话号码
    public String cityName;//城市
    public String cityHash;//城市编码
    /**
     * level is text: "0" means call centre, "1" means company.
     */
    public String level;//0：呼叫中心 1：公司

}
