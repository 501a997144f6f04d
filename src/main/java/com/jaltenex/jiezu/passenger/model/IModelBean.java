/*
 * Marker interface grouping the app's model beans and making them Serializable.
 */
package com.jaltenex.jiezu.passenger.model;

import java.io.Serializable;

public interface IModelBean extends Serializable {

}
