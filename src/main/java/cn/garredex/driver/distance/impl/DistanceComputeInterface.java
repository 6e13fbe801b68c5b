/*
 * Contract for point-to-point distance; each point is given latitude first, then longitude.
 */
package cn.garredex.driver.distance.impl;

public interface DistanceComputeInterface {

	/**
	 * 两点间距离,单位公里
	 */
	double getLongDistance(double lat1, double lng1, double lat2, double lng2);
}
