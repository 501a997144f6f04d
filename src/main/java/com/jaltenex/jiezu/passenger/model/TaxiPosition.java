/*
 * A taxi's position record: its JID, latitude, longitude and status code.
 */
package com.jaltenex.jiezu.passenger.model;

public class TaxiPosition {
    public String JID;
    public double lat;
    public double lng;
    public int status;
}
