/*
 * Converts a Baidu location to GPS coordinates in two steps. It first removes the BD-09 offset to
 * get GCJ-02. Then, only inside a fixed longitude/latitude box, it subtracts the GCJ-02 offset
 * computed by transformLat and transformLng. Points outside the box come back as the GCJ-02
 * result.
 */
package cn.garredex.driver.distance.utils;

import cn.garredex.driver.distance.model.GpsLocation;

import com.baidu.location.BDLocation;

/**
 * 百度坐标(BD-09)转GPS坐标(WGS-84): BD-09 -> GCJ-02 -> WGS-84
 */
public class BDLocation2GpsUtil {

	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * @return 转换后的坐标,定位不可用时返回null
	 */
	public static GpsLocation convertWithBaiduAPI(BDLocation location) {
		// A zero latitude or longitude is treated as no fix, as are values outside ±90 and ±180,
		// so such input returns null rather than a point.
		if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0
				|| Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) {
			return null;
		}
		// Reverses the BD-09 step: it shifts by fixed offsets, then corrects radius and angle in
		// polar form around the origin.
		double x = location.getLongitude() - 0.0065;
		double y = location.getLatitude() - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gcjLng = z * Math.cos(theta);
		double gcjLat = z * Math.sin(theta);
		GpsLocation gps = new GpsLocation();
		gps.lat = gcjLat;
		gps.lng = gcjLng;
		if (gcjLng > 72.004 && gcjLng < 137.8347 && gcjLat > 0.8293 && gcjLat < 55.8271) {
			double dLat = transformLat(gcjLng - 105.0, gcjLat - 35.0);
			double dLng = transformLng(gcjLng - 105.0, gcjLat - 35.0);
			double radLat = gcjLat / 180.0 * Math.PI;
			double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
			double sqrtMagic = Math.sqrt(magic);
			// The raw offsets are scaled to degrees using A, EE and the latitude's sine and
			// cosine, then subtracted once. The offset is evaluated at the GCJ-02 point itself,
			// with no further iteration.
			dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
			dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
			gps.lat = gcjLat - dLat;
			gps.lng = gcjLng - dLng;
		}
		return gps;
	}

	/**
	 * Both helpers take coordinates relative to 105 and 35 degrees and return a raw offset, which
	 * the caller scales into degrees.
	 */
	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
