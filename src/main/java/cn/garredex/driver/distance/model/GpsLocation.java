/*
 * Mutable pair of public latitude and longitude fields, in degrees.
 */
package cn.garredex.driver.distance.model;

/**
 * GPS(WGS-84)坐标
 */
public class GpsLocation {
	public double lat;
	public double lng;
}
