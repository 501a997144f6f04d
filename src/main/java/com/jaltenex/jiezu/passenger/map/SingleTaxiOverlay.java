/*
 * Item overlay holding at most one taxi marker; when tapped, it moves a pop-up view onto the taxi
 * and shows it. setTaxi and remove change the single item and then call populate, so the base
 * class re-reads size() and createItem(). size() is 1 while a taxi is set and 0 otherwise.
 * createItem returns that taxi for any index.
 */
package com.jaltenex.jiezu.passenger.map;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;

/**
 * 车辆位置合层
 */
public class SingleTaxiOverlay extends
        ItemizedOverlay<SingleTaxiLocationOverlayItem> {

    private View mPopView;

    public SingleTaxiLocationOverlayItem getTaxi() {
        return taxi;
    }

    private SingleTaxiLocationOverlayItem taxi;

    /**
     * 构造器
     */
    public SingleTaxiOverlay(Drawable marker, View mPopView) {
        super(marker);
        this.mPopView = mPopView;
        // Sets the marker's bounds so the drawable is centred on each item's point.
        this.boundCenter(marker);
    }

    /*
     * 只有一辆车,任何index都返回当前车辆
     */
    @Override
    protected SingleTaxiLocationOverlayItem createItem(int index) {
        return this.taxi;
    }

    @Override
    public int size() {
        if (null == this.taxi)
            return 0;
        else
            return 1;
    }

    /**
     * 设置车辆
     *
     * @param taxi
     */
    public void setTaxi(SingleTaxiLocationOverlayItem taxi) {
        this.taxi = taxi;
        this.populate();
    }

    public void remove() {
        this.taxi = null;
        this.populate();
    }

    /**
     * 地图点击
     */
    @Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView) {
        // Expects a taxi to be set. The pop-up is placed at the taxi's point, anchored by the
        // view's bottom centre.
        setFocus(taxi);
        GeoPoint p = taxi.getPoint();
        mapView.updateViewLayout(this.mPopView, new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, p,
                MapView.LayoutParams.BOTTOM_CENTER));
        this.mPopView.setVisibility(View.VISIBLE);

        return super.onTap(geoPoint, mapView);
    }
}
