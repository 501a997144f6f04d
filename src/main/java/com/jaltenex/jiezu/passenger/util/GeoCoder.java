package com.jaltenex.jiezu.passenger.util;

/**
 * Geohash encoder. A position becomes a base32 string of 12 characters; each character narrows
 * the cell, so positions sharing a prefix lie in the same cell (8 characters is a cell of about
 * 38 m by 19 m). For example 39.92324, 116.3906 gives "wx4g0ec1...".
 */
public class GeoCoder {
	private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
	private static final int PRECISION = 12;

	/**
	 * Bits alternate longitude, latitude, starting with longitude; every 5 bits make one
	 * character.
	 */
	public String encode(double lat, double lng) {
		double minLat = -90, maxLat = 90;
		double minLng = -180, maxLng = 180;
		StringBuilder hash = new StringBuilder(PRECISION);
		boolean even = true;
		int bit = 0;
		int ch = 0;
		// 12 characters of 5 bits each make 60 bits, 30 for each axis.
		while (hash.length() < PRECISION) {
			if (even) {
				double mid = (minLng + maxLng) / 2;
				// A point exactly on the middle goes to the upper half. For example, longitude 0
				// gives bit 1 on the first step.
				if (lng >= mid) {
					ch = (ch << 1) | 1;
					minLng = mid;
				} else {
					ch = ch << 1;
					maxLng = mid;
				}
			} else {
				double mid = (minLat + maxLat) / 2;
				if (lat >= mid) {
					ch = (ch << 1) | 1;
					minLat = mid;
				} else {
					ch = ch << 1;
					maxLat = mid;
				}
			}
			even = !even;
			// After 5 bits ch is 0..31, a valid index into BASE32. Resetting ch starts the next
			// character from zero.
			if (++bit == 5) {
				hash.append(BASE32.charAt(ch));
				bit = 0;
				ch = 0;
			}
		}
		return hash.toString();
	}
}
