package com.jaltenex.jiezu.passenger.ui.components.wheelview;

/**
 * Wheel adapter over the whole numbers from min to max; item index is value minus min.
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	/**
	 * The format is a String.format pattern with one integer, e.g. "%02d"; null prints the plain
	 * number.
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive, so 0..59 gives 60 items; a max below min gives zero or fewer
		// items.
		return maxValue - minValue + 1;
	}

	/**
	 * Null for an index outside the range.
	 */
	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return text(minValue + index);
	}

	@Override
	public int getMaximumLength() {
		// Only the ends are measured, since a plain number is widest at one of them; for example,
		// -10..5 gives 3, for "-10".
		return Math.max(text(minValue).length(), text(maxValue).length());
	}

	private String text(int value) {
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
