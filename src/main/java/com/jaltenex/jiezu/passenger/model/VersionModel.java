/*
 * Serializable app version info: version, description, last update time and a URL.
 */
package com.jaltenex.jiezu.passenger.model;

public class VersionModel implements IModelBean {

    public String appVersion;
    public String desc;
    public String lastUpdateTime;
    public String url;
}
