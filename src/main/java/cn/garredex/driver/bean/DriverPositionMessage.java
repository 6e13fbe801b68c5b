package cn.garredex.driver.bean;

/** The driver's position as stored by the server (degrees). */
public class DriverPositionMessage {
	private String longitude;
	private String latitude;

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
}
