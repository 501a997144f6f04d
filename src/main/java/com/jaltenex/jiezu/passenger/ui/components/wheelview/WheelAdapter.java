/*
 * Supplies a wheel's items as strings by index, with their count and maximum length.
 */
package com.jaltenex.jiezu.passenger.ui.components.wheelview;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	
	int getItemsCount();
	
	String getItem(int index);
	
	int getMaximumLength();

}
