/*
 * One nearby vehicle: id, latitude, longitude and a status code.
 */
package com.jaltenex.jiezu.passenger.model;

public class NearbyVehicleModel implements IModelBean {

    public int id;
    public double latitude;
    public double longitude;
    public int status;
}
