/*
 * Point-of-interest coordinate result, with status and latitude/longitude kept as strings.
 */
package com.jaltenex.jiezu.passenger.model;

public class PoiCoordinate {
    public String status;
    public String lat;
    public String lng;
}
