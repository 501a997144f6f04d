package com.jaltenex.jiezu.passenger.ui.components.wheelview;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called whenever current wheel positions is changed:
 * <li> New Wheel position is set
 * <li> Wheel view is scrolled
 */
public interface OnWheelChangedListener {

	/**
	 * Receives the wheel's position before and after the change, so listeners can react to the
	 * delta without tracking state themselves.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
