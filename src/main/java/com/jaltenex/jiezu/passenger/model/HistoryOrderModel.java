/*
 * Class with no fields or behaviour beyond a public no-argument constructor.
 */
package com.jaltenex.jiezu.passenger.model;

public class HistoryOrderModel {

	public HistoryOrderModel() {
	}
}
