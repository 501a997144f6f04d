/*
 * Serializable wrapper for a list of nearby vehicle records.
 */
package com.jaltenex.jiezu.passenger.model;

import java.util.List;

public class NearbyVehicleList implements IModelBean {
    public List<NearbyVehicleModel> models;
}
