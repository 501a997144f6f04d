package com.jaltenex.jiezu.passenger.model;

import java.util.List;

//POI热点
public class PopularAreaVo implements IModelBean {
    public String desc;
    public String sector;
    public int level;
    public double latitude;
    public double longitude;
    /**
     * Nested child areas of the next level down; this list can be null.
     */
    public List<PopularAreaVo> popularAreaList;


    /*
    desc        名称
	sector	    拼音
	level	    级别,1：城市 2：区域 3：街道4：小区名称
	latitude	纬度
	longitude	经度
	popularAreaList  下一级坐标
     */

    @Override
    public String toString() {
        // Displays desc, which can be null.
        return desc;
    }
}
