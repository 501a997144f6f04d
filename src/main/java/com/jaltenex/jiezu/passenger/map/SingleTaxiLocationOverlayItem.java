package com.jaltenex.jiezu.passenger.map;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.OverlayItem;

/**
 * 车辆位置点
 */
public class SingleTaxiLocationOverlayItem extends OverlayItem {

    /**
     * The vehicle's id from the position push ("id"); MapUI compares it with the XMPP id of the
     * booked vehicle and drops positions of other vehicles.
     */
    public int v_id;

    /**
     * 构造器
     */
    public SingleTaxiLocationOverlayItem(GeoPoint point, String title, String snippet) {
        // v_id stays 0 until it is set after construction.
        super(point, title, snippet);
    }
}
