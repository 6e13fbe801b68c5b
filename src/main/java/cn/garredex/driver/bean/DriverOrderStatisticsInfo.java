package cn.garredex.driver.bean;

/** Count, turnover and rating of a driver's finished orders between two dates. */
public class DriverOrderStatisticsInfo {
	private int orderCount;
	private float turnover;
	private String qualityCount;

	public int getOrderCount() {
		return orderCount;
	}

	public float getTurnover() {
		return turnover;
	}

	public String getQualityCount() {
		return qualityCount;
	}
}
