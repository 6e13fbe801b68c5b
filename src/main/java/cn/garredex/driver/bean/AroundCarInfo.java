/*
 * Read-only holder for one nearby driver; the state and coordinates arrive as strings, and callers
 * must parse them.
 */
package cn.garredex.driver.bean;

/** A driver on work near a point (degrees). */
public class AroundCarInfo {
	private String driverName;
	private String driverState;
	private String longitude;
	private String latitude;

	public String getDriverName() {
		return driverName;
	}

	public String getDriverState() {
		return driverState;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
}
