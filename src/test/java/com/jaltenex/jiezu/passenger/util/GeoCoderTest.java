package com.jaltenex.jiezu.passenger.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GeoCoder is a geohash encoder: the sectors the app sends are the ones the server decodes. */
public class GeoCoderTest {
	private final GeoCoder coder = new GeoCoder();

	@Test
	public void knownPlacesGiveTheirPublishedGeohashes() {
		// Only eight characters are compared, as this place's published value has eight.
		assertEquals("wx4g0ec1", coder.encode(39.92324, 116.3906).substring(0, 8));
		assertEquals("6gkzwgjzn820", coder.encode(-25.382708, -49.265506));
		assertEquals("u4pruydqqvj8", coder.encode(57.64911, 10.40744));
		assertEquals("ezs42e44yx96", coder.encode(42.6, -5.6));
	}

	@Test
	public void aMidpointFallsInTheUpperHalf() {
		// the longitude bit comes first
		assertEquals("s00000000000", coder.encode(0, 0));
		assertEquals("000000000000", coder.encode(-90, -180));
		assertEquals("zzzzzzzzzzzz", coder.encode(90, 180));
		// This point is just below the midpoint on both axes. The first two bits are 0 and every
		// later bit is 1, so 00111 gives "7" and the rest give "z".
		assertEquals("7zzzzzzzzzzz", coder.encode(-1e-9, -1e-9));
	}
}
