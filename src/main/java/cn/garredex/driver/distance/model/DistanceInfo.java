/*
 * Mutable record of one mileage row. The database assigns the id, and
 * DistanceInfoDao.insertAndGetMes returns it without setting it here, so setId must be called
 * before updates.
 */
package cn.garredex.driver.distance.model;

/**
 * 行驶里程记录:里程(公里)与最后位置
 */
public class DistanceInfo {
	private int id;
	private float distance;
	private double longitude;
	private double latitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
