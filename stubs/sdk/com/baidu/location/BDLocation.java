// Stand-in for the Baidu location SDK (a device service, not served): one fix in the coordinate type asked for.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final Address address;

	BDLocation(double latitude, double longitude, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = new Address(address);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Address getAddress() {
		return address;
	}
}
