package com.jaltenex.jiezu.passenger.map;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近空闲车辆合层
 */
public class NearbyVehicleOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * createItem and size read this list, so every change goes through clear or addOverlayItem.
     */
    private List<OverlayItem> items = new ArrayList<OverlayItem>();

    /**
     * 构造器
     */
    public NearbyVehicleOverlay() {
        // There is no default marker: every item carries its own (MapUI sets the car icon on
        // each one), and an item without one is not drawn.
        super(null);
    }

    /**
     * 清空车辆
     */
    public void clear() {
        items.clear();
        // populate() must follow every change so the overlay rebuilds its item cache.
        populate();
    }

    /**
     * 添加车辆
     *
     * @param item
     */
    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        // Since populate() runs after each add, adding n vehicles rebuilds the cache n times.
        populate();
    }

    @Override
    protected OverlayItem createItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
