package com.jaltenex.jiezu.passenger.ui.components.wheelview;

/**
 * Wheel adapter over an array; each item shows its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private T[] items;

	/**
	 * The array is held rather than copied, and it must not be null.
	 */
	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	/**
	 * Null for an index outside the array.
	 */
	@Override
	public String getItem(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		return String.valueOf(items[index]);
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (T item : items) {
			// This counts characters, not pixels; a null item counts as 4, for "null".
			max = Math.max(max, String.valueOf(item).length());
		}
		return max;
	}
}
