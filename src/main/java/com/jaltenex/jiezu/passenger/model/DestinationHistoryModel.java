/*
 * Serializable saved destination with a count and string coordinates. toString returns the
 * destination name, so views that show objects by toString display the name.
 */
package com.jaltenex.jiezu.passenger.model;

import java.io.Serializable;

public class DestinationHistoryModel implements Serializable {

	public int count;

	public String destination = "";
	public String lat = "";
	public String lng = "";



	@Override
	public String toString() {
		return destination;
	}
}
