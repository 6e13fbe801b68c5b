/*
 * Stateless singleton giving the great-circle distance in kilometres between two points, each
 * given latitude before longitude.
 */
package cn.garredex.driver.distance.impl;

/**
 * 大圆距离(haversine)
 */
public class DistanceComputeImpl implements DistanceComputeInterface {

	private static final double EARTH_RADIUS_KM = 6371.0088;
	private static final DistanceComputeImpl instance = new DistanceComputeImpl();

	private DistanceComputeImpl() {
	}

	public static DistanceComputeImpl getInstance() {
		return instance;
	}

	@Override
	public double getLongDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// min(1, ...) keeps rounding from pushing asin out of range. One degree of latitude at the
		// same longitude gives about 111.2 km.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
