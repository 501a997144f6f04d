/*
 * Holds one route: the point list to draw, plus distance, time and endpoint names as strings.
 */
package com.jaltenex.jiezu.passenger.model;

import com.baidu.mapapi.GeoPoint;

import java.util.List;

/**
 * 用来保存路径的点集合，和路程以及所用时间
 **/
public class MapRoute {
    public String distance; //距离
    public List<GeoPoint> routs; //经纬度
    public String startPlace;// 起始位置
    public String endPlace;// 目的地的名字
    public String time; //时间
}
