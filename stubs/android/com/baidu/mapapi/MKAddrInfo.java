// Stand-in for the Baidu map SDK's MKAddrInfo: the address a reverse geocode found.
package com.baidu.mapapi;

public class MKAddrInfo {

	public AddressComponents addressComponents;

	/** The parts of the address; the stand-in fills street with a place name. */
	public static class AddressComponents {
		public String street;
		public String streetNumber;
	}
}
