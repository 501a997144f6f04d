package com.jaltenex.jiezu.passenger.model;

//乘客的信息
public class PassengerInfo implements IModelBean {

    /**
     * Holds the plain password while in memory.
     */
    public String email; //邮箱
    public String gender; //性别
    public String mobile; //电话
    public String name; //名字
    public String password; //密码
    public String successRate; //成功率
    public String failureRate; //失败率
    private static final long serialVersionUID = 1L;
    /**
     * id defaults to 0 before any value is set.
     */
    public int id;

}
